/*
 * Robolectric tests for the settings screen, the storage chooser fragment and the help and licence
 * screens. They check results through the default shared preferences, the dialogs and toasts
 * shown, and the tile database files on disk. Settings fields are filled from stored values,
 * validated as typed and written back on pause. Picking a storage creates or upgrades the database
 * in its tiles folder, stores the base and cache paths and lowers the cache limit below the free
 * space. A storage without free space shows an error dialog instead. Reset clears the other
 * settings but keeps the service keys and storage paths.
 */
package com.evdara.vectrum.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evdara.vectrum.ua.utils.StorageUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.cache.TileCache;
import org.oscim.core.Tile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * PreferenceActivity, the storage chooser fragment, HelpActivity and LicenseActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private static SharedPreferences prefs() {
        // Reads through TestSupport's context rather than an activity, so it works before an
        // activity exists and after one is destroyed.
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.context());
    }

    private static AlertDialog latestDialog() {
        // Dialogs appear only after the main looper runs, so it is idled before the latest dialog
        // is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The external files folder, as the storage lists offer it (app_dependent_storage). */
    private static File externalFiles() {
        return TestSupport.context().getExternalFilesDirs(null)[0];
    }

    @Test
    public void fieldsShowTheSettingsAndOnlyValidOnesAreSaved() {
        // useCache returns the folder the screen must show as its cache directory.
        File cache = TestSupport.useCache(true, false);
        prefs().edit().putInt("vectrum.tileDownloadThreads", 3).putLong("vectrum.gpsWaitTime", 7000L)
                .putString("vectrum.userAgentValue", "agent/1").commit();
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        PreferenceActivity a = controller.get();
        assertEquals(cache.getAbsolutePath(), a.textViewCacheDirectory.getText().toString());
        assertEquals("agent/1", a.httpUserAgent.getText().toString());
        assertEquals("3", a.tileDownloadThreads.getText().toString());
        assertEquals("7000", a.gpsWaitTime.getText().toString());
        assertEquals("1000000", a.cacheMaxSize.getText().toString());

        // Long fields: empty, not a number, below the minimum; short fields: positive and a short.
        for (String s : new String[]{"", "abc", "100"}) {
            a.cacheMaxSize.setText(s);
            assertNotNull(s, a.cacheMaxSize.getError());
        }
        // The error left in the field comes from "100", the last value set.
        assertEquals("Must be at least 50000000", a.cacheMaxSize.getError().toString());
        // 0 and -2 fail the positive check, 70000 exceeds the largest short (32767), and empty and
        // "y" do not parse.
        for (String s : new String[]{"0", "-2", "70000", "", "y"}) {
            a.tileDownloadThreads.setText(s);
            assertNotNull(s, a.tileDownloadThreads.getError());
        }
        // A field left with an error is not saved, so the stored 7000 survives the pause below.
        a.gpsWaitTime.setText("4999");
        assertNotNull(a.gpsWaitTime.getError());
        a.tileFileSystemThreads.setText("4");
        assertNull(a.tileFileSystemThreads.getError());
        a.cacheTrimSize.setText("200000000");
        a.httpUserAgent.setText("agent/2");

        a.buttonCacheContent.performClick();
        assertEquals(CacheContentActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Pausing saves: fields with errors keep their stored values, the valid edits are written,
        // CONFIG_ERRORS is cleared and no toast appears.
        controller.pause();
        assertEquals(3, prefs().getInt("vectrum.tileDownloadThreads", 0));
        assertEquals(7000L, prefs().getLong("vectrum.gpsWaitTime", 0));
        assertEquals(4, prefs().getInt("vectrum.tileFileSystemThreads", 0));
        assertEquals(200000000L, prefs().getLong("vectrum.cacheTrimBytes", 0));
        assertEquals("agent/2", prefs().getString("vectrum.userAgentValue", null));
        assertFalse(prefs().getBoolean("CONFIG_ERRORS", true));
        assertNull(ShadowToast.getLatestToast());

        // A value that got past its validator but does not parse: CONFIG_ERRORS and the toast.
        controller.resume();
        assertEquals("4", a.tileFileSystemThreads.getText().toString());
        a.tileFileSystemMaxQueueSize.setText("4O");
        // Clearing the error by hand makes "4O" (letter O) look valid, so only the parse on pause
        // can catch it.
        a.tileFileSystemMaxQueueSize.setError(null);
        a.tileFileSystemThreads.setText("5");
        controller.pause();
        // The failing field sets CONFIG_ERRORS and shows the rejected toast, yet the valid field
        // beside it is still saved as 5.
        assertTrue(prefs().getBoolean("CONFIG_ERRORS", false));
        assertEquals(a.getString(R.string.settings_rejected), ShadowToast.getTextOfLatestToast());
        assertEquals(5, prefs().getInt("vectrum.tileFileSystemThreads", 0));
    }

    @Test
    public void pickCacheLocationDropsAnOldDatabaseAndSavesTheSettings() throws Exception {
        TestSupport.useCache(true, false);
        Context context = TestSupport.context();
        File base = externalFiles();
        File tiles = new File(base, Utility.DATABASE_DIR);
        File db = new File(tiles, Utility.DATABASE_FILENAME);
        // An older database: version 5, a group and a tile.
        tiles.mkdirs();
        // The database is built by hand at version 5 with one group and one tile, so the pick has
        // to upgrade it.
        GroupsCache old = new GroupsCache(context, null, db.getAbsolutePath());
        old.insertDbVersion(5);
        old.saveGroup("Old", new JSONObject().put("name", "Old"));
        old.dispose();
        TileCache tc = new TileCache(context, null, db.getAbsolutePath());
        // A one-byte tile at x 1, y 1, zoom 1, completed with true so it is kept.
        TileCache.TileWriter w = tc.writeTile(new Tile(1, 1, (byte) 1));
        w.getOutputStream().write(1);
        w.complete(true);
        tc.dispose();

        PreferenceActivity a = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        a.buttonPickCache.performClick();
        AlertDialog dialog = latestDialog();
        // The first entry is the app's private folder under /data/data/<package>.
        StorageUtils.StorageInfo first = (StorageUtils.StorageInfo) dialog.getListView().getAdapter().getItem(0);
        assertEquals(a.getString(R.string.app_private_storage), first.getDisplayName());
        assertEquals("/data/data/" + context.getPackageName(), first.path);
        // The external files entry is found by path; pick stays -1 if no entry matches.
        int pick = -1;
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            StorageUtils.StorageInfo si = (StorageUtils.StorageInfo) dialog.getListView().getAdapter().getItem(i);
            if (si.path.equals(base.getAbsolutePath())) {
                assertEquals(a.getString(R.string.app_dependent_storage), si.getDisplayName());
                assertTrue(si.freeSpace > 0);
                pick = i;
            }
        }
        shadowOf(dialog).clickOnItem(pick);

        // After the pick the database is at version 6 and the group "Old" is gone, yet the tiles
        // table keeps its one row: the upgrade drops groups but keeps tiles.
        assertTrue(db.exists());
        GroupsCache g = new GroupsCache(context, null, db.getAbsolutePath());
        assertEquals(6L, g.getDbVersion());
        assertFalse(g.exist("Old"));
        g.dispose();
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1L, DatabaseUtils.queryNumEntries(sql, "tiles"));
        sql.close();
        // Both paths are stored: the base folder and the tiles folder inside it.
        assertEquals(base.getAbsolutePath(), prefs().getString("vectrum.basePath", null));
        assertEquals(tiles.getAbsolutePath(), prefs().getString("vectrum.cachePath", null));

        // The app's private folder /data/data/<package> is absent on the test host: no free space.
        a.buttonPickCache.performClick();
        // Entry 0 has no free space, so the error dialog shows and the stored cache path stays the
        // one from the first pick.
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals(a.getString(R.string.error_create_storage_space),
                shadowOf(latestDialog()).getMessage().toString());
        assertEquals(tiles.getAbsolutePath(), prefs().getString("vectrum.cachePath", null));
    }

    /** Picks the entry of the preferences' storage list that has this path. */
    private static void pick(PreferenceActivity a, File path) {
        a.buttonPickCache.performClick();
        AlertDialog dialog = latestDialog();
        // Every entry with the matching path is clicked; if none matches nothing happens and the
        // caller's later assertions fail.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            if (((StorageUtils.StorageInfo) dialog.getListView().getAdapter().getItem(i)).path.equals(path.getAbsolutePath()))
                shadowOf(dialog).clickOnItem(i);
    }

    @Test
    public void pickWithLessSpaceThanTheLimitThenAnotherStorage() throws Exception {
        TestSupport.useCache(true, false);
        // Twice the free space is stored so the pick has to lower the limit.
        prefs().edit().putLong("vectrum.cacheMaxBytes", externalFiles().getFreeSpace() * 2).commit();
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        // The limit is cut below the free space and the tiles folder made.
        File first = externalFiles();
        pick(controller.get(), first);
        // The pick creates the database in the tiles folder of the chosen storage.
        assertTrue(new File(first, "tiles/vectrum.db").exists());
        assertTrue(prefs().getLong("vectrum.cacheMaxBytes", 0) < first.getFreeSpace());

        // Another storage (as an SD card) with an older database: that one is upgraded.
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(TestSupport.context().getFilesDir(), "sd").toPath());
        // A version 5 database is placed in the tiles folder of externalFiles() as resolved now,
        // ahead of the second pick.
        File db = new File(externalFiles(), "tiles/vectrum.db");
        db.getParentFile().mkdirs();
        GroupsCache old = new GroupsCache(TestSupport.context(), null, db.getAbsolutePath());
        old.insertDbVersion(5);
        old.dispose();
        pick(controller.get(), externalFiles());
        GroupsCache g = new GroupsCache(TestSupport.context(), null, db.getAbsolutePath());
        assertEquals(6L, g.getDbVersion());
        g.dispose();
        controller.pause();
        // The pause writes the fields back, and the limit must still be below the first storage's
        // free space afterwards.
        assertTrue(prefs().getLong("vectrum.cacheMaxBytes", 0) < first.getFreeSpace());
    }

    @Test
    public void resetKeepsTheServiceKeys() {
        TestSupport.useCache(true, false);
        // Service keys, storage paths and two ordinary settings are stored before the screen
        // opens.
        prefs().edit().putString("FIRST_RUN", "no").putString("USER_PAYLOAD", "payload")
                .putString("com.evdara.vectrum.PENDING", "pending").putString("PRODUCT", "sub_1")
                .putString("vectrum.cachePath", "/x/tiles").putLong("vectrum.gpsWaitTime", 9000L)
                .putBoolean("CONFIG_ERRORS", true).commit();
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        // basePath is read after the screen is set up and compared with its value after the reset.
        String basePath = prefs().getString("vectrum.basePath", null);
        controller.get().buttonReset.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset runs through the main looper after the confirmation, so it is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(controller.get().getString(R.string.reset_done), ShadowToast.getTextOfLatestToast());
        // The activity is paused, stopped and destroyed before the checks, so anything written
        // during teardown is part of what is checked.
        controller.pause().stop().destroy();

        SharedPreferences p = prefs();
        assertEquals("no", p.getString("FIRST_RUN", null));
        assertEquals("payload", p.getString("USER_PAYLOAD", null));
        assertEquals("pending", p.getString("com.evdara.vectrum.PENDING", null));
        assertEquals("sub_1", p.getString("PRODUCT", null));
        assertEquals(basePath, p.getString("vectrum.basePath", null));
        assertEquals("/x/tiles", p.getString("vectrum.cachePath", null));
        // The cache limit goes back to 1000000, while gpsWaitTime and CONFIG_ERRORS are removed
        // outright.
        assertEquals(1000000L, p.getLong("vectrum.cacheMaxBytes", 0));
        assertFalse(p.contains("vectrum.gpsWaitTime"));
        assertFalse(p.contains("CONFIG_ERRORS"));
    }

    @Test
    public void storageFragmentOffersTheStoragesAndSavesThePick() {
        TestSupport.useCache(false, false);
        File base = externalFiles();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IntroStoragePreferenceFragment f = new IntroStoragePreferenceFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // Idling lets the fragment's first spinner selection run, and that selection saves the
        // first storage at once.
        shadowOf(Looper.getMainLooper()).idle();

        // The first entry is the external files folder, selected and saved at once.
        Spinner spinner = f.pSpinner;
        // last is taken before any change, as the index of the app's private folder.
        int last = spinner.getAdapter().getCount() - 1;
        assertEquals(base.getAbsolutePath(), ((StorageUtils.StorageInfo) spinner.getAdapter().getItem(0)).path);
        assertTrue(new File(base, "tiles/vectrum.db").exists());
        assertEquals(new File(base, "tiles").getAbsolutePath(), prefs().getString("vectrum.cachePath", null));
        assertEquals(base.getAbsolutePath(), f.textViewBaseDirectory.getText().toString());

        // The app's private folder, last, has no free space on the test host.
        spinner.setSelection(last);
        assertEquals(host.getString(R.string.error_create_storage_space),
                shadowOf(latestDialog()).getMessage().toString());
        // The failed pick leaves storageOK false, and basePath keeps the first pick.
        assertFalse(f.storageOK);
        assertEquals(base.getAbsolutePath(), prefs().getString("vectrum.basePath", null));
    }

    /**
     * Adds the fragment with commitNow but does not idle the looper; callers that need its first
     * pick saved idle it themselves.
     */
    private static IntroStoragePreferenceFragment storageFragment() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IntroStoragePreferenceFragment f = new IntroStoragePreferenceFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
    }

    @Test
    public void storageFragmentCutsTheLimitToTheFreeSpace() {
        TestSupport.useCache(false, false);
        // Twice the free space is stored so the fragment has to cut the limit.
        prefs().edit().putLong("vectrum.cacheMaxBytes", externalFiles().getFreeSpace() * 2).commit();
        storageFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(externalFiles(), "tiles/vectrum.db").exists());
        assertTrue(prefs().getLong("vectrum.cacheMaxBytes", 0) < externalFiles().getFreeSpace());
    }

    @Test
    public void storageFragmentOffersBothFoldersOfThePrimaryStorage() {
        TestSupport.useCache(false, false);
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(TestSupport.context().getFilesDir(), "storage/emulated/0").toPath());
        // The looper is not run: the first entry, a folder at the disk's root, is not picked.
        Spinner spinner = storageFragment().pSpinner;
        // Entry 0 is the folder named after the package at the primary storage root, and entry 1
        // is the app's external files folder.
        assertEquals("/storage/emulated/0/com.evdara.vectrum.ua", ((StorageUtils.StorageInfo) spinner.getAdapter().getItem(0)).path);
        assertEquals(externalFiles().getAbsolutePath(), ((StorageUtils.StorageInfo) spinner.getAdapter().getItem(1)).path);
    }

    @Test
    public void storageFragmentSkipsAnUnavailableVolume() {
        TestSupport.useCache(false, false);
        // With the external storage state unknown, only one entry is left in the list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        assertEquals(1, storageFragment().pSpinner.getAdapter().getCount());
    }

    @Test
    public void helpPageAndLicenceTexts() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        String url = help.getString(R.string.content_help);
        // The WebView must have loaded exactly the URL given by content_help.
        assertEquals(url, shadowOf((WebView) help.findViewById(R.id.howto_htm)).getLastLoadedUrl());
        help.getAssets().open(url.substring("file:///android_asset/".length())).close();

        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        Spinner spinner = licence.findViewById(R.id.license_module_spinner);
        TextView body = licence.findViewById(R.id.license_body);
        // texts lines up with spinner positions 0 to 2; the order 1, 2, 0 makes every selection a
        // real change from the spinner's starting position 0, so the listener fires each time.
        int[] texts = {R.string.license_vectrum, R.string.license_osm, R.string.license_others};
        for (int i : new int[]{1, 2, 0}) {
            spinner.setSelection(i);
            // The selection listener's update is handled on the main looper, so it is idled before
            // the body is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(licence.getString(texts[i]), body.getText().toString());
        }
    }
}
