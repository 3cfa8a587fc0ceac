/*
 * Robolectric tests that drive MainActivity end to end. Each test launches it with the test
 * service and network, then waits on the main looper until marker layers, path layers or the map
 * centre reach an expected state. It then acts through menu items, dialogs, taps and direct
 * callbacks, and checks the map, the views and the default shared preferences. Helpers turn a
 * layer's items into titles, find a marker by title, read the centre pixel of its bitmap and build
 * a tap at its screen position. Every test relies on setUp choosing the cache and the two
 * favourite groups before launch, and on launch running before any helper that reads main.
 */
package com.evdara.vectrum.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.evdara.vectrum.ua.utils.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.cache.Counters;
import org.oscim.android.cache.TileCache;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.tiling.source.geojson.NextzenGeojsonTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Robolectric runs the activity on a simulated main looper, so the tests idle that looper or wait
 * with TestSupport.idleUntil before asserting on anything that happens later.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by launch and replaced in the notification test; prefs and mapSource read it, so they
     * work only after a launch.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the cache settings and the two favourite groups are in place
        // before any activity is built; later tests look up "Vectrum Basic" and "Free Ukraine" by
        // exactly these names.
        TestSupport.useCache(true, true);
        TestSupport.favourites("Vectrum Basic", "Free Ukraine");
    }

    private MainActivity launch() {
        // The service and network helpers run first so they are in place when setup() drives the
        // activity through create, start and resume in one call.
        TestSupport.service();
        TestSupport.online();
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.mainIntent()).setup().get();
        return main;
    }

    /** MainActivity behind the gate, once the answers for the map box have reached the map. */
    private MapsFragment start() throws InterruptedException {
        MapsFragment maps = launch().mapScreen;
        // Both layers are checked in one condition, so a test never starts with one layer filled
        // and the other still empty; the wait gives up after the limit of 30.
        TestSupport.idleUntil(() -> titles(maps.alertLayer).contains("Air raid") && titles(maps.dynLayer).contains("Shelter"), 30);
        return maps;
    }

    /**
     * Keeps the items' list order; the cast assumes every item of these layers is a MarkerItem and
     * throws ClassCastException otherwise.
     */
    private static List<String> titles(ItemizedLayer layer) {
        List<String> titles = new ArrayList<>();
        for (MarkerInterface m : layer.getItemList())
            titles.add(((MarkerItem) m).getTitle());
        return titles;
    }

    /**
     * Returns the first item with a matching title; when none matches, the AssertionError lists
     * the titles present, so a failed lookup shows what the layer held.
     */
    private static MarkerItem marker(ItemizedLayer layer, String title) {
        for (MarkerInterface m : layer.getItemList())
            if (((MarkerItem) m).getTitle().equals(title))
                return (MarkerItem) m;
        throw new AssertionError(title + " not in " + titles(layer));
    }

    /** The colour in the middle of a marker's symbol (the pictograms are plain squares). */
    private static int colour(MarkerItem item) {
        // The marker's bitmap is converted to an Android bitmap and pixel (8, 8) is sampled, so
        // the symbol must be at least 9 pixels on each side; the tests compare it with the same
        // pixel of the group's pictogram.
        return AndroidGraphics.getBitmap(item.getMarker().getBitmap()).getPixel(8, 8);
    }

    /** A finger tap on the map at the marker's place. */
    private static void tap(MapsFragment maps, MarkerItem item) {
        Point p = new Point();
        // p receives the marker's screen position, which the synthetic event below reports as its
        // coordinates.
        maps.map.viewport().toScreenPoint(item.getPoint(), false, p);
        // A minimal single-pointer ACTION_UP at p with time 0; copy returns the same instance and
        // recycle does nothing, since the event keeps no state of its own beyond p.
        maps.map.handleGesture(Gesture.TAP, new MotionEvent() {
            public long getTime() { return 0; }
            public int getAction() { return ACTION_UP; }
            public float getX() { return (float) p.x; }
            public float getY() { return (float) p.y; }
            public float getX(int i) { return getX(); }
            public float getY(int i) { return getY(); }
            public int getPointerCount() { return 1; }
            public MotionEvent copy() { return this; }
            public void recycle() { }
        });
    }

    private SharedPreferences prefs() {
        // Reads the preferences through main, so launch must have run first.
        return PreferenceManager.getDefaultSharedPreferences(main);
    }

    /** The map source dialog from the menu. */
    private AlertDialog mapSource() {
        // The menu selection must report handled; idling the main looper then lets the fragment
        // show its dialog before it is looked up by the "mapsource" tag. The tests call this again
        // before each pick rather than keeping one dialog.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mapsource)));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((MapSourceDialogFragment) main.getFragmentManager().findFragmentByTag("mapsource")).getDialog();
    }

    /**
     * Performs an item click with a freshly built row view, position and id both set to the index
     * of the entry whose file name matches; an absent name fails with that name as the message.
     */
    private static void click(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError(name);
    }

    @Test
    public void alertsReachTheMapWithTheirPictogramsAndATappedMarkerFillsThePanel() throws Exception {
        MapsFragment maps = start();

        // Alerts and dynamic data each on their own layer; alerts with their kind's pictogram.
        assertFalse(titles(maps.alertLayer).contains("Shelter"));
        // The reverse check: the alert title must not leak onto the dynamic layer either.
        assertFalse(titles(maps.dynLayer).contains("Air raid"));
        UserGroup basic = main.getFavGroups().get("Vectrum Basic");
        // Index 0 of the group's pictograms is read as the air raid kind and index 1 as shelling;
        // the centre-pixel comparisons below fail if a marker carries another kind's pictogram.
        Bitmap airRaid = ((BitmapDrawable) basic.getPictos()[0]).getBitmap();
        Bitmap shelling = ((BitmapDrawable) basic.getPictos()[1]).getBitmap();
        assertEquals(airRaid.getPixel(8, 8), colour(marker(maps.alertLayer, "Air raid")));
        assertEquals(shelling.getPixel(8, 8), colour(marker(maps.alertLayer, "Shelling")));

        // Tapping the marker's own screen position must select it and fill the panel's title and
        // image; the image is compared by its centre pixel, not by identity.
        tap(maps, marker(maps.alertLayer, "Air raid"));
        assertEquals("Air raid", maps.poi_title.getText().toString());
        Bitmap shown = ((BitmapDrawable) maps.poi_image.getDrawable()).getBitmap();
        assertEquals(airRaid.getPixel(8, 8), shown.getPixel(8, 8));

        // dyndata_setall toggles only the dynamic layer: the first click disables it while alerts
        // stay enabled, and the second enables it again.
        maps.dyndata_setall.performClick();
        assertFalse(maps.dynLayer.isEnabled());
        assertTrue(maps.alertLayer.isEnabled());
        maps.dyndata_setall.performClick();
        assertTrue(maps.dynLayer.isEnabled());
    }

    @Test
    public void changedFavouritesRefillTheMapWithTheirLayersOnly() throws Exception {
        MapsFragment maps = start();
        // Waiting for Fuel, which the removal below takes away, makes sure both groups have filled
        // the layer before one is dropped.
        TestSupport.idleUntil(() -> titles(maps.dynLayer).contains("Fuel"), 30);

        // As the groups dialog hands them back after "Free Ukraine" was removed.
        TreeMap<String, UserGroup> left = new TreeMap<>(main.getFavGroups());
        left.remove("Free Ukraine");
        main.onGroupsAction(null, 1, left, true);
        // The layer must be emptied at once, before any idling, and then refilled only from the
        // groups still present: Shelter returns, Fuel does not.
        assertTrue(titles(maps.dynLayer).isEmpty());
        TestSupport.idleUntil(() -> titles(maps.dynLayer).contains("Shelter"), 30);
        assertFalse(titles(maps.dynLayer).contains("Fuel"));
    }

    private static long pathLayers(MapsFragment maps) {
        // Counts the PathLayer instances on the map; this test expects 2 while "routes" is in
        // range and 1 once it is out of range.
        return maps.map.layers().stream().filter(l -> l instanceof PathLayer).count();
    }

    @Test
    public void aLayerIsDrawnOnlyWithinTheZoomRangeSetInTheGroupsDialog() throws Exception {
        MapsFragment maps = start();
        // Both markers and both path layers must be present before the zoom range is narrowed, or
        // the drop to 1 would prove nothing.
        TestSupport.idleUntil(() -> titles(maps.dynLayer).contains("Fuel") && pathLayers(maps) == 2, 30);

        // As the groups dialog hands them back with "fuel" and "routes" set to 12..13; the map is at 14.
        for (String name : new String[]{"fuel", "routes"})
            main.getFavGroups().get("Free Ukraine").getLayerByName(name).put("zmin", 12).put("zmax", 13);
        main.onGroupsAction(null, 1, main.getFavGroups(), true);
        TestSupport.idleUntil(() -> titles(maps.dynLayer).contains("Shelter") && pathLayers(maps) == 1, 30);
        assertFalse(titles(maps.dynLayer).contains("Fuel"));

        // The scale is 1 << 12 = 4096, zoom level 12, inside the 12..13 range, so Fuel and the
        // second path layer must return.
        maps.map.setMapPosition(50.45, 30.52, 1 << 12);
        TestSupport.idleUntil(() -> titles(maps.dynLayer).contains("Fuel") && pathLayers(maps) == 2, 30);
    }

    @Test
    public void navigationScreenFollowsTheFixWithoutAPoiAndBackFinishes() throws Exception {
        launch();
        // Waits until the activity holds a geoLocator, since the assertions below read its poiLoc
        // field.
        TestSupport.idleUntil(() -> main.geoLocator != null, 10);
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_navigation)));
        MapsFragment navi = main.mapScreen;
        assertTrue(navi instanceof NaviFragment);
        // A null poiLoc shows navigation was opened without a point of interest, so the screen has
        // to follow the fix.
        assertNull(ReflectionHelpers.getField(main.geoLocator, "poiLoc"));

        TestSupport.fix(49.8397, 24.0297);
        // Only the latitude is polled, within 1e-6, because the centre moves some time after the
        // fix; the longitude is then checked once.
        TestSupport.idleUntil(() -> Math.abs(navi.getCentre().getLatitude() - 49.8397) < 1e-6, 10);
        assertEquals(24.0297, navi.getCentre().getLongitude(), 1e-6);

        // On the navigation screen, back must finish the activity rather than return to the map
        // screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void openedFromTheNotificationTheServiceKeepsItsServersAndToken() throws Exception {
        // The service object is kept so its fields can still be read after the activity is
        // rebuilt.
        GEOLocator service = launch().geoLocator;
        main.onBackPressed();
        // the notification's intent carries no extras
        main = Robolectric.buildActivity(MainActivity.class, new Intent(TestSupport.context(), MainActivity.class)).setup().get();
        // Both fields are read by reflection on the first service object: an intent without extras
        // must not clear what the first launch set.
        assertEquals("test-token", ReflectionHelpers.getField(service, "auth_token"));
        assertEquals(TestSupport.SERVER, ReflectionHelpers.getField(service, "loc_server_addr"));

        // The first fix places the map, and the map box's alerts follow; a later fix leaves the map.
        MapsFragment maps = main.mapScreen;
        // This is the first fix after the rebuild, so it places the map at 50.45, 30.52.
        TestSupport.fix(50.45, 30.52);
        TestSupport.idleUntil(() -> titles(maps.alertLayer).contains("Air raid"), 30);
        assertEquals(30.52, maps.getCentre().getLongitude(), 1e-6);
        // The second fix is delivered straight to onLocationUpdated; the latitude staying at 50.45
        // shows that only the first fix moves the map.
        main.onLocationUpdated(TestSupport.location(49.8397, 24.0297));
        assertEquals(50.45, maps.getCentre().getLatitude(), 1e-6);
    }

    @Test
    public void mapSourceDialogSwitchesSourceAndModeAndRefusesAMapFileThatCannotBeOpened() throws Exception {
        // The source kept is a map file that is gone.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
                .putString(Utility.DEF_TILESOURCE, "MapFileTileSource").commit();
        // The stored source names a map file source with no file behind it, and launch must still
        // complete.
        launch();

        // Online pick (10 + position): kept and set on the map.
        ((Spinner) mapSource().findViewById(R.id.online_source_spinner)).setSelection(1);
        // The pick is stored through the main looper, so the stored preference is polled rather
        // than read once.
        TestSupport.idleUntil(() -> "NextzenGeojsonTileSource".equals(prefs().getString(Utility.DEF_TILESOURCE, "")), 10);
        // The loop keeps the last VectorTileLayer in the layer list as the base layer.
        VectorTileLayer base = null;
        for (Layer layer : main.mapScreen.map.layers())
            if (layer instanceof VectorTileLayer) base = (VectorTileLayer) layer;
        assertTrue(base.getTileSource() instanceof NextzenGeojsonTileSource);

        // Offline pick: the file picker, and a file the map file source cannot open.
        String volume = main.getExternalFilesDirs(null)[0].getAbsolutePath();
        // The file goes to the volume root, found by cutting the external files path before
        // "/Android/data/"; for /storage/x/Android/data/pkg/files that gives /storage/x.
        File broken = new File(volume.substring(0, volume.indexOf("/Android/data/")), "broken.map");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a map".getBytes());
        }
        ((Spinner) mapSource().findViewById(R.id.offline_source_spinner)).setSelection(1);
        // The picker is told apart from other alert dialogs by its dir_list view.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestDialog().findViewById(R.id.dir_list) != null, 10);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView files = picker.findViewById(R.id.dir_list);
        // First the folder holding the file is opened (the volume root, listed by its name), then
        // the file itself is selected.
        click(files, broken.getParentFile().getName());
        click(files, broken.getName());
        picker.findViewById(R.id.ok_but).performClick();
        // The refused file gives a toast with its absolute path, and neither the source preference
        // nor the file list preference changes.
        assertTrue(ShadowToast.showedToast("The file " + broken.getAbsolutePath() + " cannot be opened as a map."));
        assertEquals("NextzenGeojsonTileSource", prefs().getString(Utility.DEF_TILESOURCE, ""));
        assertFalse(prefs().contains(Utility.DEF_TILESOURCE_FILES));

        // Offline (42, once confirmed), then online again (41).
        mapSource().findViewById(R.id.switch_mode).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed switch is applied through the main looper, so it is idled before the flag
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean(Utility.MAPS_OFFLINE_MODE, false));
        // Going back online needs no confirmation: the flag is checked straight after the click.
        mapSource().findViewById(R.id.switch_mode).performClick();
        assertFalse(prefs().getBoolean(Utility.MAPS_OFFLINE_MODE, true));
    }

    @Test
    public void areaCachingFromTheDialogStoresTheMapBoxTilesWithItsProgress() throws Exception {
        MapsFragment maps = launch().mapScreen;
        // Close in, so the box is a tile or two at each of the source's zoom levels.
        maps.map.setMapPosition(50.45, 30.52, 1 << 20);
        shadowOf(Looper.getMainLooper()).idle();

        // source_cache starts caching the box shown on the map; the toast reporting 0 errors marks
        // the end of all downloads.
        mapSource().findViewById(R.id.source_cache).performClick();
        TestSupport.idleUntil(() -> ShadowToast.showedToast("Download finished with 0 errors."), 60);
        ProgressBar progress = main.findViewById(R.id.cache_progress);
        assertEquals(View.GONE, progress.getVisibility());
        // The bar's maximum is the tile count and must end full; the database below must hold at
        // least as many rows as this lower bound.
        assertTrue(progress.getMax() >= 18);
        assertEquals(progress.getMax(), progress.getProgress());

        File db = new File(Configuration.getInstance().getVectrumTileCache(), Utility.DATABASE_FILENAME);
        // The database is opened on its own handle and disposed right after reading the per-source
        // counts, before the map reads tiles again.
        TileCache cache = new TileCache(main, null, db.getAbsolutePath());
        List<TileCache.SourceCount> sources = cache.getSources();
        cache.dispose();
        // The first source listed must be the online source that the map uses.
        assertEquals("NextzenGeojsonTileSource", sources.get(0).source);
        assertTrue(sources.get(0).rowCount >= 18);

        // the map reads its tiles from there
        int hits = Counters.fileCacheHit;
        // clearMap drops tiles already loaded so updateMap has to fetch them again; the static hit
        // counter is compared with its earlier value, not with zero.
        maps.map.clearMap();
        maps.map.updateMap(true);
        TestSupport.idleUntil(() -> Counters.fileCacheHit > hits, 30);

        // A wide box is still caching when another source is picked: the caching stops, its bar too.
        maps.map.setMapPosition(50.45, 30.52, 1 << 8);
        mapSource().findViewById(R.id.source_cache).performClick();
        // Waiting until the bar shows makes sure caching is still running when the source changes.
        TestSupport.idleUntil(() -> progress.getVisibility() == View.VISIBLE, 10);
        // Code 11 follows the 10 + position scheme of the online list, position 1; the bar must be
        // hidden at once, without idling.
        main.onMapSourceAction(null, 11, "NextzenGeojsonTileSource");
        assertEquals(View.GONE, progress.getVisibility());
    }
}
