/*
 * Exercises DataCache and GroupsCache against one database file: group JSON round-trips through
 * GroupsCache, alerts and paths fetched from the server are stored and read back by origin,
 * expired rows are counted and purged, and pending rows are saved, updated and deleted. Each test
 * starts from a fresh cache with two favourites; open() puts both caches on the same path and
 * hands DataCache the groups as they stand at that point. close() disposes both caches and turns
 * the start-up cleanup back on, since that flag is static and would otherwise stay off for every
 * later test class.
 */
package com.evdara.vectrum.ua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;

import com.evdara.vectrum.ua.utils.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {

    /**
     * Origin filter as group:layer pairs joined by '#'; storeAlerts encodes it for the server and
     * getAlerts takes it as is, so both name the same two layers.
     */
    private static final String ALERTS = "Vectrum Basic:alerts#Vectrum Basic:shelters";
    private String db;
    private GroupsCache groups;
    private DataCache cache;

    @Before
    public void open() throws Exception {
        // The start-up cleanup would run beside the rows a test stores; the tests run it themselves.
        DataCache.CLEANUP_ON_START = false;
        db = new File(TestSupport.useCache(true, true), Utility.DATABASE_FILENAME).getAbsolutePath();
        TestSupport.favourites("Vectrum Basic", "Free Ukraine");
        // Both caches open the same file, so the favourites' groups are what DataCache sees
        // through setFavGroups below.
        groups = new GroupsCache(TestSupport.context(), null, db);
        cache = new DataCache(TestSupport.context(), null, db);
        cache.setCacheSize(Configuration.getInstance().getTileFileSystemCacheMaxBytes());
        cache.setFavGroups(groups.getAll());
    }

    @After
    public void close() {
        // The DataCache goes first, then the GroupsCache, and the static cleanup flag is restored
        // so it does not outlive this test instance.
        cache.dispose();
        groups.dispose();
        DataCache.CLEANUP_ON_START = true;
    }

    @Test
    public void groupsSavedAndReadBackWithLayersAndPictograms() throws Exception {
        TreeMap<String, UserGroup> all = groups.getAll();
        // getAll returns a TreeMap, so the keys come back sorted whatever order the favourites
        // were stored in.
        assertEquals("[Free Ukraine, Vectrum Basic]", all.keySet().toString());
        UserGroup basic = all.get("Vectrum Basic");
        assertEquals(4, basic.getLayers().length());
        // pictograms come from the alert layers' items only, in order
        assertArrayEquals(new String[]{"Air raid", "Shelling"}, basic.getPictosD());
        // One TTL per pictogram, in the same order as getPictosD.
        assertArrayEquals(new int[]{60, 120}, basic.getTTLs());
        assertEquals(16, ((BitmapDrawable) basic.getPictos()[1]).getBitmap().getWidth());

        // Layer 1 is the shelters layer, as getLayerByName("shelters") on the reloaded group
        // confirms.
        basic.setLayerEnabled(1, false);
        assertTrue(basic.setLayerZooms(1, 12, 16));
        assertTrue(groups.saveGroup("Vectrum Basic", basic.toJson()));
        // Rebuilding from the saved JSON rather than reusing basic shows that the enabled flag,
        // the zooms, the logo and the status all survived saveGroup.
        UserGroup back = groups.userGroupFromJson(groups.getGroup("Vectrum Basic"));
        assertFalse(back.getLayerByName("shelters").optBoolean("enabled"));
        assertArrayEquals(new int[]{12, 16}, back.getCurLayerZooms(1));
        assertEquals(32, ((BitmapDrawable) back.getLogo()).getBitmap().getWidth());
        assertEquals("Allowed", back.getUstatus());

        assertTrue(groups.deleteGroup("Free Ukraine"));
        assertFalse(groups.exist("Free Ukraine"));
    }

    /** 1003 (90 of 60 minutes) and 3001 (30 of 15) have run out; 1001, 1002 and 3002 have not. */
    @Test
    public void alertsStoredAndReadBackWhileLive() throws Exception {
        storeAlerts();
        // Results come one entry per layer in the origin's order, alerts first and shelters
        // second, each with only the live rows.
        JSONArray found = cache.getAlerts(50.45, 30.52, 0.008, ALERTS);
        assertEquals("[1001, 1002]", ids(found.getJSONObject(0).getJSONObject("layer").getJSONArray("alerts")));
        assertEquals("[3002]", ids(found.getJSONObject(1).getJSONObject("layer").getJSONArray("alerts")));
        JSONObject first = found.getJSONObject(0).getJSONObject("layer").getJSONArray("alerts").getJSONObject(0);
        assertEquals("Maidan Nezalezhnosti", first.getString("street_addr"));
        assertEquals(50.4505, first.getDouble("lat"), 1e-9);
        // getRowCountItem(null) counts every stored item, live or not: five rows, though getAlerts
        // returned three.
        assertEquals(5, cache.getRowCountItem(null));

        assertEquals(2, cache.getRowCountExpired());
        // Cleanup removes the two run-out rows: 5 - 2 = 3.
        cache.runCleanupOperation();
        assertEquals(3, cache.getRowCountItem(null));
        assertEquals(0, cache.getRowCountExpired());
        // Storing the same answer again adds back only the two run-out rows (the count stays 3
        // after the purge), and purgeCacheExpired reports true for removing them.
        storeAlerts();
        assertTrue(cache.purgeCacheExpired());
        assertEquals(3, cache.getRowCountItem(null));
    }

    /** The stand-in's zones and roads were modified long ago (ttl one day); one is saved as new. */
    @Test
    public void pathsStoredAndReadBackWhileLive() throws Exception {
        JSONArray paths = TestSupport.post("/vgroups/smart/getpaths",
                "LATITUDE=50.45&LONGITUDE=30.52&PERIMETER=1000&PATHORIGIN=Vectrum+Basic%3Azones%23Vectrum+Basic%3Aroads")
                .getJSONArray("PATHS");
        // savePathData returns 2 for an id not yet stored, 0 for an unchanged path and 1 when the
        // path's modified time is newer.
        for (int i = 0; i < paths.length(); i++)
            assertEquals(2, savePath(paths.getJSONObject(i), 0));
        JSONObject maidan = paths.getJSONObject(0);
        assertEquals(0, savePath(maidan, 0));
        maidan.put("modified", System.currentTimeMillis()).put("pname", "Maidan");
        assertEquals(1, savePath(maidan, 0));
        // created two days ago with a ttl of one day
        assertEquals(2, savePath(new JSONObject(maidan.toString()).put("id", 2999), -2 * 1440));

        JSONArray found = cache.getPaths("Vectrum Basic:zones#Vectrum Basic:roads");
        assertEquals("[2001, 2002, 2501]", ids(found));
        assertEquals("Maidan", found.getJSONObject(0).getString("pname"));
        // The update changed the name but kept the coordinates from the server.
        assertEquals(paths.getJSONObject(0).getString("coord"), found.getJSONObject(0).getString("coord"));

        assertEquals(2, cache.getRowCountExpired());
        cache.runCleanupOperation();
        assertEquals(2, cache.getRowCountPath(null));
        // Path 1 saves as new again, so the cleanup had removed it; the purge then drops it once
        // more.
        assertEquals(2, savePath(paths.getJSONObject(1), 0));
        assertTrue(cache.purgeCacheExpired());
        assertEquals(2, cache.getRowCountPath(null));
    }

    @Test
    public void pendingRowsSavedUpdatedAndDeleted() throws Exception {
        // Id 0 inserts a row; the id the cache assigned is read back and passed to update that
        // row.
        assertTrue(cache.savePendingData(0, "Air raid", 50.45, 30.52, 1000L, "seen", "en"));
        int id = cache.getPendingData().getJSONObject(0).getInt("id");
        // The update takes the new alert and comment but keeps the first save's locale and
        // position, as the joined string shows.
        assertTrue(cache.savePendingData(id, "Shelling", 0, 0, 0, "heard", "uk"));
        JSONObject row = cache.getPendingData().getJSONObject(0);
        assertEquals("Shelling heard en 50.45", row.getString("alert") + " " + row.getString("comment") + " "
                + row.getString("locale") + " " + row.getDouble("lat"));
        assertTrue(cache.deletePendingData(id));
        assertEquals(0, cache.getPendingData().length());
        // Deleting an id that is already gone returns false.
        assertFalse(cache.deletePendingData(id));
    }

    /** Stores the dyn server's answer (which keeps run-out alerts) as GEOLocator does. */
    private void storeAlerts() throws Exception {
        // The origin is encoded by hand: spaces as '+', ':' as %3A and '#' as %23.
        JSONObject answer = TestSupport.post("/VectrumG_Dyn/getdyndatabb",
                "DEGBBOX=30.4%2350.5%2330.6%2350.4&ALERTORIGIN=" + ALERTS.replace(" ", "+").replace(":", "%3A").replace("#", "%23"));
        cache.storeData(answer.getJSONArray("ADDRESS"), false, answer.getLong("SERVER_TIME"));
    }

    /** savePathData with a path as the groups server gives it, its creation shifted by minutes. */
    private int savePath(JSONObject p, int minutes) {
        // Every field is read with opt*, so a missing key gives 0, false, NaN or an empty string
        // instead of throwing. minutes * 60000L is computed as a long: -2880 minutes moves created
        // back by 172,800,000 ms.
        return cache.savePathData(p.optLong("id"), p.optString("groupname"), p.optString("layername"), p.optString("pname"),
                p.optString("pdesc"), p.optString("pref"), p.optInt("status"), p.optInt("kind"), p.optBoolean("polygon"),
                p.optString("cc"), p.optString("country"), p.optString("location"), p.optString("pcenter"), p.optDouble("area"),
                p.optDouble("plength"), p.optLong("created") + minutes * 60000L, p.optString("createdby"), p.optLong("modified"),
                p.optInt("ttl"), p.optString("locale"), p.optString("comment"), p.optString("coord"),
                p.optString("groupname") + "#" + p.optString("layername"));
    }

    /**
     * A row without an id shows as 0.
     */
    private static String ids(JSONArray rows) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++)
            ids.add(rows.optJSONObject(i).optLong("id"));
        return ids.toString();
    }
}
