package com.evdara.vectrum.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdara.vectrum.ua.utils.Configuration;

import java.io.File;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.cache.Counters;
import org.oscim.core.BoundingBox;
import org.oscim.tiling.source.geojson.NextzenGeojsonTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * CacheContentActivity over a vectrum.db filled as the app fills it: tiles by CacheManager from
 * the stand-in's tile server, alerts from the stand-in's dyn server stored by DataCache.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheContentTest {

    /**
     * The label the stats list is expected to show for the tile rows.
     */
    private static final String SOURCE = "NextzenGeojsonTileSource";

    /** Downloads the tiles around Kyiv (one per zoom level) into the tile cache. */
    private static void download(int zoomMin, int zoomMax) throws InterruptedException {
        // Stays -1 until a callback runs, then becomes 0 on completion or the error count on
        // failure. It is an array so the anonymous callback can write it.
        final int[] result = {-1};
        NextzenGeojsonTileSource source = new NextzenGeojsonTileSource();
        CacheManager manager = new CacheManager(TestSupport.context(), source, zoomMin, zoomMax, true);
        manager.downloadAreaAsyncNoUI(new BoundingBox(50.44, 30.50, 50.46, 30.54), zoomMin, zoomMax,
                new CacheManager.CacheManagerCallback() {
                    public void downloadStarted() {
                    }

                    public void setPossibleTilesInArea(int total) {
                    }

                    public void updateProgress(int progress, int zoom, int zoomMin, int zoomMax) {
                    }

                    public void onTaskComplete() {
                        result[0] = 0;
                    }

                    public void onTaskFailed(int errors) {
                        result[0] = errors;
                    }
                });
        // Blocks until one of the two callbacks has set the result, or the limit of 60 runs out.
        TestSupport.idleUntil(() -> result[0] >= 0, 60);
        // The manager and source are released before the assert, so a failed download does not
        // leave them open.
        manager.detach();
        source.close();
        assertEquals(0, result[0]);
    }

    /**
     * Tiles of zoom 0 (expired at once), 1 and 2; alerts (3, one expired) and shelters (2, one
     * expired) of "Vectrum Basic" near Kyiv, with the group saved as a favourite.
     */
    private static File fill() throws Exception {
        File db = new File(TestSupport.useCache(true, true), Utility.DATABASE_FILENAME);
        TestSupport.favourites("Vectrum Basic");
        // A 1 ms override makes the zoom 0 tile expire almost at once, and null restores the
        // extended duration for zooms 1 and 2. That leaves 1 expired tile out of 3.
        Configuration.getInstance().setExpirationOverrideDuration(1L);
        download(0, 0);
        Configuration.getInstance().setExpirationOverrideDuration(null);
        download(1, 2);

        // %23 is the URL encoding of '#', so the box reads 30.50#50.46#30.54#50.44, and the
        // origins are group:layer pairs joined by '#'.
        JSONObject answer = TestSupport.post("/VectrumG_Dyn/getdyndatabb", "DEGBBOX=30.50%2350.46%2330.54%2350.44&ALERTORIGIN="
                + URLEncoder.encode("Vectrum Basic:alerts#Vectrum Basic:shelters", "UTF-8"));
        // No start-up cleanup thread racing with the expired rows stored here.
        DataCache.CLEANUP_ON_START = false;
        DataCache data = new DataCache(TestSupport.context(), null, db.getAbsolutePath());
        // Under its maximum size, so storing runs no size cleanup either.
        data.setCacheSize(Configuration.getInstance().getTileFileSystemCacheMaxBytes());
        data.setFavGroups(new TreeMap<>());
        data.storeData(answer.getJSONArray("ADDRESS"), true, answer.getLong("SERVER_TIME"));
        // Closed before returning, so the activity opens the file on its own.
        data.dispose();
        return db;
    }

    /** The rows of a list: source (or layer description) and count, or position where no count. */
    private static Map<String, String> rows(ListView list, int text) {
        // LinkedHashMap keeps list order, so the compared strings also check the order of the
        // rows.
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView count = row.findViewById(R.id.cnt);
            // A row without a cnt view maps to its position. The purge dialog's rows have none, so
            // its map reads {source=0, Alerts=1, Shelters=2}.
            rows.put(((TextView) row.findViewById(text)).getText().toString(), count == null ? "" + i : count.getText().toString());
        }
        return rows;
    }

    private static String stats(Activity a) {
        return rows((ListView) a.findViewById(R.id.list_stats), R.id.src).toString();
    }

    /**
     * Builds the trailing summary rows of the stats string, closed by "}". Usage is the file
     * length as a fraction of 1 000 000 bytes, so a 250 000-byte file gives "25%" in the default
     * locale's percent format.
     */
    private static String summary(Activity a, long tiles, long datas, File db) {
        return a.getString(R.string.cache_expired_tiles) + "=" + tiles + ", " + a.getString(R.string.cache_expired_datas)
                + "=" + datas + ", " + a.getString(R.string.cache_usage) + "="
                + NumberFormat.getPercentInstance().format(db.length() / 1000000d) + "}";
    }

    /**
     * Clicks the button, accepts the latest alert dialog, then idles the main looper so posted
     * work finishes before the stats are read.
     */
    private static void confirm(Activity a, int button) {
        a.findViewById(button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsPerSourceExpiredCountsUsageAndMetrics() throws Exception {
        // The Counters fields are static and build up over the run, so only the growth since this
        // point is checked.
        int misses = Counters.fileCacheMiss, hits = Counters.fileCacheHit;
        File db = fill();
        // Zooms 1 and 2 again: now read from the cache.
        download(1, 2);

        Activity a = Robolectric.buildActivity(CacheContentActivity.class).setup().get();
        // All 3 tiles (zooms 0 to 2), 3 alerts and 2 shelters are counted; the expired ones are 1
        // tile and 2 data rows, one alert and one shelter.
        assertEquals("{" + SOURCE + "=3, Alerts=3, Shelters=2, " + summary(a, 1, 2, db), stats(a));

        a.findViewById(R.id.bshow_metrics).performClick();
        String metrics = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        // Three misses come from the first downloads of zooms 0, 1 and 2, and two hits come from
        // reading zooms 1 and 2 again.
        assertEquals(misses + 3, Counters.fileCacheMiss);
        assertEquals(hits + 2, Counters.fileCacheHit);
        // Each metric is expected as its label, a space, the counter value and a newline.
        assertTrue(metrics, metrics.contains(a.getString(R.string.cache_file_cache_miss) + " " + Counters.fileCacheMiss + "\n"));
        assertTrue(metrics, metrics.contains(a.getString(R.string.cache_file_cache_hit) + " " + Counters.fileCacheHit + "\n"));
        assertTrue(metrics, metrics.contains(a.getString(R.string.cache_tile_download_errors) + " " + Counters.tileDownloadErrors + "\n"));
    }

    @Test
    public void purgeExpiredChosenSourcesAndAll() throws Exception {
        File db = fill();
        Activity a = Robolectric.buildActivity(CacheContentActivity.class).setup().get();

        confirm(a, R.id.bpurge_expired);
        // Purging expired rows drops one of each kind, 3→2, 3→2 and 2→1, and both expired counts
        // fall to 0.
        assertEquals("{" + SOURCE + "=2, Alerts=2, Shelters=1, " + summary(a, 0, 0, db), stats(a));

        a.findViewById(R.id.bpurge_source).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list_purge);
        assertEquals("{" + SOURCE + "=0, Alerts=1, Shelters=2}", rows(list, R.id.text1).toString());
        // Positions 0 and 1 are the tile source and Alerts, so only the single Shelters row
        // remains.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        dialog.findViewById(R.id.bpurge_selected).performClick();
        assertEquals("{Shelters=1, " + summary(a, 0, 0, db), stats(a));

        confirm(a, R.id.bpurge_all);
        // After purging everything, only the summary rows are left.
        assertEquals("{" + summary(a, 0, 0, db), stats(a));
    }

    @Test
    public void dataOfAGroupNoLongerSavedShowsUnderItsLayerNames() throws Exception {
        File db = fill();
        // as the groups dialog removes a favourite; its data rows stay
        GroupsCache groups = new GroupsCache(TestSupport.context(), null, db.getAbsolutePath());
        groups.deleteGroup("Vectrum Basic");
        groups.dispose();
        Activity a = Robolectric.buildActivity(CacheContentActivity.class).setup().get();
        // Once the group is gone, its rows are labelled by the lower-case layer names instead of
        // the group's names.
        assertEquals("{" + SOURCE + "=3, alerts=3, shelters=2, " + summary(a, 1, 2, db), stats(a));

        a.findViewById(R.id.bpurge_source).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.list_purge);
        // Position 1 is alerts. Removing it drops the expired alert too, so expired data goes from
        // 2 to 1 while shelters keep 2.
        list.setItemChecked(1, true);
        dialog.findViewById(R.id.bpurge_selected).performClick();
        assertEquals("{" + SOURCE + "=3, shelters=2, " + summary(a, 1, 1, db), stats(a));
    }

    @Test
    public void closesWithoutDatabase() {
        // The second argument is false here, unlike fill's call, and the activity is expected to
        // finish itself during setup.
        TestSupport.useCache(true, false);
        assertTrue(Robolectric.buildActivity(CacheContentActivity.class).setup().get().isFinishing());
    }
}
