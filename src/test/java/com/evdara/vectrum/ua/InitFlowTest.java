/*
 * Runs InitActivity through its start-up branches, each test first setting the cache folder, the
 * FIRST_RUN preference, the network and GPS through TestSupport or Robolectric shadows. The
 * outcome is read from the activity started for result, identified by its request code (101 for
 * CredActivity, 102 for MainActivity, 105 for PreferenceActivity), or from the activity finishing.
 * click() presses a button of the dialog on screen and idles the main looper so that its effects
 * have run before the asserts.
 */
package com.evdara.vectrum.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.cache.TileCache;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The start-up gate, InitActivity, against the server stand-in: first run to the sign-in screen,
 * the location/network and storage dialogs, a later offline run, and a router refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class InitFlowTest {

    @Test
    public void firstRunCachesBaseMapsAndGroupsThenStartsCred() throws Exception {
        // a first run: the tiles folder is there, vectrum.db not yet
        File cache = TestSupport.useCache(true, false);
        // The network is on and the app talks to the test server.
        TestSupport.online();
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(init);
        View rows = init.findViewById(R.id.lay_download_jobs);
        // the progress row goes when every tile of zoom 0..5 has been fetched; routing waits for it
        TestSupport.idleUntil(() -> rows.getVisibility() == View.GONE, 180);
        // A location fix, sent once the tiles are in, which lets routing go ahead.
        TestSupport.fix(50.45, 30.52);
        // Waits up to 30 for InitActivity to start the next activity.
        TestSupport.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null, 30);

        String db = new File(cache, Utility.DATABASE_FILENAME).getAbsolutePath();
        // The tile cache is opened on the same database and disposed right after reading its
        // sources.
        TileCache tiles = new TileCache(init, null, db);
        List<TileCache.SourceCount> sources = tiles.getSources();
        tiles.dispose();
        // A single tile source holds all the base map tiles.
        assertEquals(1, sources.size());
        assertEquals("NextzenGeojsonTileSource", sources.get(0).source);
        // the box -60..75 N, -173..178 E holds 1 + 4 + 12 + 40 + 160 + 576 tiles at zoom 0..5
        assertEquals(793, sources.get(0).rowCount);
        GroupsCache groups = new GroupsCache(init, null, db);
        // The first run also caches both default groups.
        assertTrue(groups.exist("Vectrum Basic") && groups.exist("Free Ukraine"));
        groups.dispose();

        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // 101 is the request code used for CredActivity.
        assertEquals(101, started.requestCode);
        Intent intent = started.intent;
        assertEquals(CredActivity.class.getName(), intent.getComponent().getClassName());
        // The credentials screen opens in its first-run mode.
        assertEquals("MODE_INIT", intent.getStringExtra("com.evdara.vectrum.AUTH_MODE"));
        // All four server addresses passed on are the test server's.
        for (String server : new String[]{"AUTH", "LOC", "ITINERARY", "GROUPS"})
            assertEquals(TestSupport.SERVER, intent.getStringExtra("com.evdara.vectrum." + server + "_SERVER"));
    }

    @Test
    public void firstRunWithoutLocationExits() {
        // No cache is set up here; the location dialog comes first.
        locationOff();
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();

        // Negative on the location dialog means leave the app.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(init.isFinishing());
    }

    @Test
    public void laterRunContinuingOfflineOpensMain() {
        TestSupport.useCache(true, true);
        // FIRST_RUN set to "NO" makes this a later run.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().putString("FIRST_RUN", "NO").commit();
        locationOff();
        shadowOf((ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();

        // Offline on a later run, the negative button continues to MainActivity without location.
        click(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult started = shadowOf(init).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void missingStorageLeadsToPreferences() {
        // No tiles folder at all, so the storage dialog is shown.
        TestSupport.useCache(false, false);
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();

        // Positive leads to the preferences, where storage can be chosen.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(init).getNextStartedActivityForResult();
        assertEquals(105, started.requestCode);
        assertEquals(PreferenceActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void routerRefusalToastsAndFinishes() throws Exception {
        TestSupport.useCache(true, true);
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().putString("FIRST_RUN", "NO").commit();
        TestSupport.online();
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();

        // a latitude out of range: the router answers INVALID_ADDR
        TestSupport.fix(91, 30.52);
        // Finishing is the sign that the router's refusal was handled.
        TestSupport.idleUntil(init::isFinishing, 30);
        // The refusal is shown as the badsearch toast.
        assertEquals(init.getString(R.string.badsearch), ShadowToast.getTextOfLatestToast());
    }

    private static void locationOff() {
        shadowOf((LocationManager) TestSupport.context().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /** Presses a button of the dialog on screen. */
    private static void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Runs what the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
