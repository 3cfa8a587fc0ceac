/*
 * Drives GEOLocator end to end. setUp moves Robolectric's clock to the wall time and prepares a
 * cache holding the favourite group. bind starts the service and MainActivity, then swaps in a
 * Recorder as the listener, and each test feeds location fixes and advances the main looper so
 * that the service's timers fire. The Recorder keeps every callback in lists, and its last and
 * lastPaths helpers pick the newest matching result. The asserts then check the delivered fixes,
 * servers, items, paths and zones, the tones played, the notifications and the rows in the
 * service's DataCache.
 */
package com.evdara.vectrum.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.evdara.vectrum.ua.utils.Configuration;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * GEOLocator as MainActivity binds and feeds it, against the server stand-in and vectrum.db
 * (favourite: "Vectrum Basic", whose layers are alerts, shelters (dynamic), zones and roads).
 * The service's timers read System.currentTimeMillis; in an instrumented package Robolectric
 * answers that from the looper's clock, so the tests move time with idleFor. The clock starts at
 * the wall time, as the service's first checks assume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evdara.vectrum.ua")
public class GEOLocatorTest {

    /**
     * server holds the listener's staticLocationData flag, which the tests read as true for
     * results from the server and false for those read from the cache.
     */
    record Items(JSONArray points, boolean server, long timestamp, boolean dynamic) {
    }

    record Paths(TreeMap<String, List<PolygonDrawable>> zones, TreeMap<String, List<GeoPoint>> paths, boolean server) {
    }

    /**
     * When the fix is inside a zone, near is null; when it is only near one, zone is null and near
     * and distance describe the nearby zone.
     */
    record Zone(JSONObject zone, JSONObject near, int distance) {
    }

    /** Records what the service tells its listener. */
    static class Recorder implements GEOLocator.OnDataListener {
        final List<Location> fixes = new ArrayList<>();
        final List<String> servers = new ArrayList<>();
        final List<Items> items = new ArrayList<>();
        final List<Paths> paths = new ArrayList<>();
        final List<Zone> zones = new ArrayList<>();

        /**
         * The four addresses are joined with spaces, so one string compares against all of them.
         */
        public void onServersReceived(String auth, String loc, String itinerary, String groups) {
            servers.add(auth + " " + loc + " " + itinerary + " " + groups);
        }

        public void onLocationUpdated(Location location) {
            fixes.add(location);
        }

        public void onDataRequested(boolean sourceAutoUpdate) {
        }

        public void onItemReceived(JSONArray points, boolean staticLocationData, boolean itemise, long timestamp, boolean isDynamicData) {
            items.add(new Items(points, staticLocationData, timestamp, isDynamicData));
        }

        public void onPathReceived(TreeMap<String, List<PolygonDrawable>> dataZones, TreeMap<String, List<GeoPoint>> dataPaths,
                                   boolean staticLocationData, long timestamp, boolean isDynamicData) {
            paths.add(new Paths(dataZones, dataPaths, staticLocationData));
        }

        public void onZoneInfo(JSONObject zone, int zoneMainCategory, JSONObject near_zone, int near_zone_mainCategory, int near_zone_distance) {
            zones.add(new Zone(zone, near_zone, near_zone_distance));
        }

        /** The latest points of that kind that came with data. */
        Items last(boolean server, boolean dynamic) {
            // Scans from the newest and skips calls whose points were null, so an empty callback
            // does not hide an earlier result.
            for (int i = items.size() - 1; i >= 0; i--)
                if (items.get(i).points() != null && items.get(i).server() == server && items.get(i).dynamic() == dynamic)
                    return items.get(i);
            return null;
        }

        Paths lastPaths(boolean server) {
            for (int i = paths.size() - 1; i >= 0; i--)
                if (paths.get(i).zones() != null && paths.get(i).server() == server)
                    return paths.get(i);
            return null;
        }
    }

    private final Recorder rec = new Recorder();
    private ServiceController<GEOLocator> service;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Advancing by the epoch milliseconds brings the looper clock to about the wall time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli()));
        TestSupport.useCache(true, true);
        TestSupport.favourites("Vectrum Basic");
    }

    /**
     * Starts GEOLocator and MainActivity, which binds and feeds it (its map centre is the POI);
     * the recorder then takes MainActivity's place as the listener.
     */
    private GEOLocator bind(Intent intent) {
        // The service is created first so that MainActivity's setup can bind to it;
        // startDataUpdates then replaces MainActivity with rec as the listener and keeps the map's
        // POI as the centre.
        service = TestSupport.service();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        service.get().startDataUpdates(rec, main.mapScreen.getPOI());
        return service.get();
    }

    /** A fix once the wait between the service's zone checks and alarms (10 s) has passed. */
    private static void next(double lat, double lon) {
        // 11 s is one more than the 10 s wait, so the fix that follows comes after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        fix(lat, lon);
    }

    private static void fix(double lat, double lon) {
        TestSupport.fix(lat, lon);
        // Running the posted work lets the listener see the fix before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Browsing asks for the map box a second after binding: waits for the three answers. */
    private void awaitBox() throws InterruptedException {
        TestSupport.idleUntil(() -> rec.items.size() >= 2 && !rec.paths.isEmpty(), 30);
    }

    /** The ids of points as the service hands them: [{groupname, layer:{layername, alerts}}]. */
    private static Set<String> ids(JSONArray points) {
        Set<String> ids = new TreeSet<>();
        for (int i = 0; i < points.length(); i++) {
            // A layer without an alerts array adds nothing; the ids are strings, so the TreeSet
            // sorts them as text.
            JSONArray alerts = points.optJSONObject(i).optJSONObject("layer").optJSONArray("alerts");
            for (int j = 0; alerts != null && j < alerts.length(); j++)
                ids.add(alerts.optJSONObject(j).optString("id"));
        }
        return ids;
    }

    /** Zones 2001 and 2002 under their layer, and the road under "group#layer#index". */
    private static void assertZonesAndRoad(Paths paths) {
        assertEquals(2, paths.zones().get("Vectrum Basic#zones").size());
        assertEquals(1, paths.paths().size());
        String key = paths.paths().firstKey();
        // The index at the end of the road key is set by the service, so only the key's form is
        // checked.
        assertTrue(key, key.matches("Vectrum Basic#roads#\\d+"));
    }

    @Test
    public void fixReachesListenerAndRouterGivesServersWithoutToken() throws Exception {
        Intent intent = TestSupport.mainIntent();
        intent.removeExtra("AUTH_TOKEN");
        bind(intent);

        // The first fix is passed on. Of the two that follow at once only one gets through, and a
        // fix after 5001 ms is passed again.
        fix(50.45, 30.52);
        assertEquals(1, rec.fixes.size());
        fix(50.451, 30.52);
        fix(50.452, 30.52);
        assertEquals(2, rec.fixes.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        fix(50.453, 30.52);
        assertEquals(3, rec.fixes.size());
        assertEquals(50.453, rec.fixes.get(2).getLatitude(), 1e-9);

        // Without AUTH_TOKEN the router still answers once online, giving TestSupport.SERVER for
        // all four servers.
        TestSupport.online();
        TestSupport.idleUntil(() -> !rec.servers.isEmpty(), 20);
        String s = TestSupport.SERVER;
        assertEquals(s + " " + s + " " + s + " " + s, rec.servers.get(0));
    }

    @Test
    public void alarmOnlineFetchesAlertsAndPathsByPerimeterAndSavesPaths() throws Exception {
        GEOLocator geo = bind(TestSupport.mainIntent());
        TestSupport.online();
        fix(50.45, 30.52);
        awaitBox();
        geo.getDataCache().purgeCache(); // so that what the getpaths answer saves shows
        // Clearing the list makes lastPaths wait for the paths from the next alarm, not those from
        // the box request.
        rec.paths.clear();
        next(50.45, 30.52);
        TestSupport.idleUntil(() -> rec.last(true, false) != null && rec.lastPaths(true) != null, 30);

        assertTrue(ids(rec.last(true, false).points()).contains("1001"));
        assertZonesAndRoad(rec.lastPaths(true));
        // existPath gives -1 for a missing row, so these show that the getpaths answer was saved
        // after the purge.
        assertNotEquals(-1L, geo.getDataCache().existPath(2001, "zones"));
        assertNotEquals(-1L, geo.getDataCache().existPath(2501, "roads"));
    }

    @Test
    public void boxRequestsStoreWhatTheyGetAndTellTheListener() throws Exception {
        GEOLocator geo = bind(TestSupport.mainIntent());
        TestSupport.online();
        awaitBox();

        DataCache cache = geo.getDataCache();
        assertNotNull(cache.getItemData("alerts", 1001));
        assertNotNull(cache.getItemData("shelters", 3001));
        assertNotEquals(-1L, cache.existPath(2501, "roads"));
        boolean alerts = false, dynamic = false;
        for (Items i : rec.items) {
            // Both kinds must come from the server with a non-zero timestamp.
            alerts |= i.server() && !i.dynamic() && i.timestamp() > 0;
            dynamic |= i.server() && i.dynamic() && i.timestamp() > 0;
        }
        assertTrue(alerts && dynamic);
        assertZonesAndRoad(rec.lastPaths(true));
    }

    @Test
    public void alarmUpdatesExpiredDynamicDataAndThenHandsItFromTheCache() throws Exception {
        GEOLocator geo = bind(TestSupport.mainIntent());
        TestSupport.online();
        fix(50.45, 30.52);
        awaitBox();
        // the box answer holds shelter 3001, 30 minutes old with a ttl of 15
        DataCache cache = geo.getDataCache();
        assertTrue(cache.checkDyndataExpired("Vectrum Basic", "shelters"));

        // The first alarm fetches the expired shelters again. Once they are no longer expired, a
        // second alarm reads them from the cache, so the newest dynamic result is not from the
        // server and holds both shelters.
        next(50.45, 30.52);
        TestSupport.idleUntil(() -> !cache.checkDyndataExpired("Vectrum Basic", "shelters"), 30);
        next(50.45, 30.52);
        Items dyn = rec.last(false, true);
        assertNotNull(dyn);
        assertEquals(Set.of("3001", "3002"), ids(dyn.points()));
    }

    @Test
    public void alarmOfflineReadsAlertsAndPathsFromTheCache() throws Exception {
        // no connectivity broadcast: the service counts itself offline; browsing fills the cache
        GEOLocator geo = bind(TestSupport.mainIntent());
        fix(50.45, 30.52);
        awaitBox();

        // with no dynamic rows in the cache, the pass goes on to the alerts and paths all the same
        geo.getDataCache().purgeCache("shelters");
        next(50.45, 30.52);
        // The alarm hands back alerts and paths that were all read from the cache.
        Items alerts = rec.last(false, false);
        assertNotNull(alerts);
        assertTrue(ids(alerts.points()).contains("1001"));
        Paths paths = rec.lastPaths(false);
        assertNotNull(paths);
        assertZonesAndRoad(paths);
    }

    @Test
    public void zoneCheckTellsInsideAndNearButNotLeaving() throws Exception {
        bind(TestSupport.mainIntent());
        TestSupport.online();
        fix(50.46, 30.52);
        awaitBox(); // holds zones 2001 (kind 1, 50.449..50.451 / 30.5185..30.5215) and 2002 (kind 2)

        next(50.45, 30.52);
        Zone inside = rec.zones.get(rec.zones.size() - 1);
        assertEquals("Maidan zone", inside.zone().optString("pname"));
        assertNull(inside.near());
        // The inside tone lasts 1000 ms; the near tone below has another type and lasts 600 ms.
        assertEquals(7, last().type());
        assertEquals(Duration.ofMillis(1000), last().duration());

        // 40 projected metres (MyMath.toMercLon) west of the zone: within the 50 m ring
        next(50.45, 30.5185 - Math.toDegrees(40 / 6378137.0));
        Zone near = rec.zones.get(rec.zones.size() - 1);
        assertNull(near.zone());
        assertEquals("Maidan zone", near.near().optString("pname"));
        // The distance reported is the ring's 50, though the fix is 40 m away.
        assertEquals(50, near.distance());
        assertEquals(44, last().type());
        assertEquals(Duration.ofMillis(600), last().duration());

        // 50.455 lies well north of the zone and its ring, so leaving adds no zone call and plays
        // no tone.
        int zones = rec.zones.size(), tones = ShadowToneGenerator.getPlayedTones().size();
        next(50.455, 30.52);
        assertEquals(zones, rec.zones.size());
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void withoutDatabaseFixOrTokenTheServiceTakesConnectivityAndTheGroupFilter() {
        // With the database file gone, getDataCache returns null. The calls below finish without
        // throwing all the same.
        new File(Configuration.getInstance().getVectrumTileCache(), Utility.DATABASE_FILENAME).delete();
        service = TestSupport.service();
        TestSupport.online();
        shadowOf(Looper.getMainLooper()).idle();
        service.get().startDataUpdates(rec, null); // as NaviFragment's screen: no POI
        // An empty filter string and an empty map.
        service.get().setGroupFilter("", new TreeMap<>());
        assertNull(service.get().getDataCache());
    }

    private static ShadowToneGenerator.Tone last() {
        // Expects at least one tone to have played; with an empty list, get throws.
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        return tones.get(tones.size() - 1);
    }

    @Test
    public void unbindingPostsTheNotificationAndBindingAgainTakesItAwayAndRestoresTheListener() {
        service = TestSupport.service();
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.mainIntent()).setup().get();
        NotificationManager nm = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        fix(50.44, 30.52);
        // While MainActivity is bound, each fix becomes its start location.
        assertEquals(50.44, main.getStartLocation().getLatitude(), 1e-9);

        service.unbind();
        next(50.46, 30.52);
        // Once unbound, fixes no longer reach MainActivity.
        assertEquals(50.44, main.getStartLocation().getLatitude(), 1e-9);

        service.rebind();
        // Rebinding removes the notification, and MainActivity follows fixes again.
        assertEquals(0, shadowOf(nm).size());
        next(50.47, 30.52);
        assertEquals(50.47, main.getStartLocation().getLatitude(), 1e-9);

        service.unbind();
        // Unbinding again posts one notification.
        assertEquals(1, shadowOf(nm).size());
    }
}
