/*
 * Robolectric tests for standalone pieces, each run against a plain Activity: the file picker
 * dialog in write and read mode, MapStyle recolouring of a theme, Fence entry, MyMath distances
 * and Mercator conversions, and the latitude/longitude text validator. The picker's callback adds
 * each chosen path to picked, so an empty list means nothing was chosen yet. recolour builds a
 * real map with the default theme, sorts its line, outline and area styles, applies a style, and
 * reports per group what black found.
 */
package com.evdara.vectrum.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.evdara.vectrum.ua.utils.DialogFilePicker;
import com.evdara.vectrum.ua.utils.DoubleLatLonTextValidator;
import com.evdara.vectrum.ua.utils.MapStyle;
import com.evdara.vectrum.ua.utils.MyMath;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;
import org.oscim.theme.RenderTheme;
import org.oscim.theme.VtmThemes;
import org.oscim.theme.rule.Rule;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.theme.styles.LineStyle;
import org.oscim.theme.styles.RenderStyle;
import org.oscim.tiling.source.vectrumjson.VectrumGeojsonTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * JUnit creates a new instance of the class for every test method, so each test gets a fresh
     * activity and an empty pick list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> picked = new ArrayList<>();

    @Test
    public void filePickerWriteModeAsksBeforeReplacing() throws Exception {
        File dir = new File(activity.getFilesDir(), "gpx");
        new File(dir, "trips").mkdirs();
        new File(dir, "trips/walk.gpx").createNewFile();
        // The picker starts in gpx, which holds the folder trips with walk.gpx; true asks for
        // write mode and ".gpx" filters the listing.
        new DialogFilePicker(activity, picked::add, dir.getPath(), true, ".gpx");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // the default name is refused
        picker.findViewById(R.id.ok_but).performClick();
        assertEquals(activity.getString(R.string.file_give_name), ShadowToast.getTextOfLatestToast());

        ListView list = picker.findViewById(R.id.dir_list);
        // names joins entry names with |, so " ..|trips" means exactly the parent entry and then
        // the one subfolder, in that order.
        assertEquals(" ..|trips", names(list));
        // Position 1 enters trips, where walk.gpx already exists.
        list.performItemClick(null, 1, 1);
        ((EditText) picker.findViewById(R.id.fname_txt)).setText("walk");
        picker.findViewById(R.id.ok_but).performClick();
        // An existing name opens a second dialog; until it is confirmed, nothing reaches picked.
        AlertDialog replace = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.file_exist_title), shadowOf(replace).getMessage().toString());
        assertTrue(picked.isEmpty());
        replace.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirmation the callback gets the absolute path with the extension added to
        // "walk", and the picker closes.
        assertEquals("[" + new File(dir, "trips/walk.gpx").getAbsolutePath() + "]", picked.toString());
        assertFalse(picker.isShowing());
    }

    @Test
    public void filePickerReadModeFromVolumeRoots() throws Exception {
        // A null start folder makes the picker list the volume roots.
        new DialogFilePicker(activity, picked::add, null, false, ".gpx");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.findViewById(R.id.dir_list);
        // the one volume: the root of the app's external files folder
        assertEquals(1, list.getAdapter().getCount());
        File root = (File) list.getAdapter().getItem(0);
        // The root is the part of the app's external files path before /Android/data/, the volume
        // itself.
        assertTrue(activity.getExternalFilesDir(null).getPath().startsWith(root.getPath() + "/Android/data/"));
        new File(root, "tracks").mkdirs();
        new File(root, "tracks/day.gpx").createNewFile();
        // The folder and file are made after the picker opened; entering the root lists them anew,
        // which is why tracks appears.
        list.performItemClick(null, 0, 0);
        List<String> entries = List.of(names(list).split("\\|"));
        // The index of tracks is looked up because the volume root can hold other entries too.
        list.performItemClick(null, entries.indexOf("tracks"), 0);
        assertEquals(" ..|day.gpx", names(list));
        list.performItemClick(null, 1, 1);
        // In read mode, choosing the file and pressing OK hands it over directly, with no replace
        // prompt.
        picker.findViewById(R.id.ok_but).performClick();
        assertEquals("[" + new File(root, "tracks/day.gpx").getAbsolutePath() + "]", picked.toString());
    }

    @Test
    public void mapStyleRecoloursAsItsTypeSays() throws Exception {
        // Each case builds a new map, but the background colour lives in static MapRenderer state,
        // which is why recolour sets it to grey before every style.
        assertEquals("lines black, outlines black, areas black, background black", recolour(1));
        assertEquals("lines black, outlines kept, areas kept, background kept", recolour(2));
        assertEquals("lines kept, outlines black, areas kept, background kept", recolour(3));
    }

    @Test
    public void fenceLatchesOnceInsideItsRadius() {
        Fence fence = new Fence(1, 100, new GeoPoint(50.45, 30.52));
        // The first point is about 222 m north of the centre and outside; the second is about 66 m
        // away (56 m north, 35 m east) and inside; the third, about 1.1 km away, still returns
        // true because the fence stays entered.
        assertFalse(fence.checkEntered(TestSupport.location(50.452, 30.52)));
        assertTrue(fence.checkEntered(TestSupport.location(50.4505, 30.5205)));
        assertTrue(fence.checkEntered(TestSupport.location(50.46, 30.52)));
    }

    @Test
    public void distancesAndProjections() {
        GeoPoint kyiv = new GeoPoint(50.45, 30.52);
        // 0.01 degrees of latitude on a sphere of radius 6378137 m: 1113.2 m
        assertEquals(1113.2, MyMath.mercDistanceOrthodromie(kyiv, new GeoPoint(50.46, 30.52)), 0.5);
        // one point twice, where rounding takes the cosine term past 1
        assertEquals(0, MyMath.mercDistanceOrthodromie(new GeoPoint(8.0, 30.52), new GeoPoint(8.0, 30.52)), 0.5);
        // mercDistance is allowed 5 m where the great-circle value gets 0.5, so the two methods
        // need not agree to the metre.
        assertEquals(1113.2, MyMath.mercDistance(kyiv, new GeoPoint(50.46, 30.52)), 5);
        // 0.01 degrees of longitude at 50.45 N: 1113.2 * cos(50.45)
        assertEquals(709.2, MyMath.mercDistance(kyiv, new GeoPoint(50.45, 30.53)), 0.5);
        // 180 degrees of longitude are half the equator of the 6378137 m sphere: pi * 6378137 =
        // 20037508.34.
        assertEquals(20037508.34, MyMath.toMercLon(180), 0.01);
        // fromMercY and fromMercX return radians, which is why the round trips compare with
        // toRadians.
        assertEquals(Math.toRadians(50.45), MyMath.fromMercY(MyMath.toMercLat(50.45)), 1e-12);
        assertEquals(Math.toRadians(30.52), MyMath.fromMercX(MyMath.toMercLon(30.52)), 1e-12);
        // The gudermann round trip holds only to 1e-4.
        assertEquals(50.45, MyMath.gudermann(MyMath.gudermannInverse(50.45)), 1e-4);
        // mod gives a non-negative remainder, so -3 mod 5 is 2 where Java's % gives -3;
        // roundInt(17, 5) gives 15.
        assertEquals("2 2 0 15", MyMath.mod(-3, 5) + " " + MyMath.mod(7, 5) + " " + MyMath.mod(0, 5) + " "
                + MyMath.roundInt(17f, 5));
    }

    @Test
    public void latLonFieldShowsItsErrors() {
        EditText field = new EditText(activity);
        // The validator runs on each text change, so every setText below updates the error at
        // once; an empty field counts as not a number.
        field.addTextChangedListener(new DoubleLatLonTextValidator(field, -90, 90));
        field.setText("");
        assertEquals("Not a valid number", String.valueOf(field.getError()));
        field.setText("4a");
        assertEquals("Not a valid number", String.valueOf(field.getError()));
        field.setText("90.5");
        assertEquals("Must be at most 90.0", String.valueOf(field.getError()));
        field.setText("-91");
        assertEquals("Must be at least -90.0", String.valueOf(field.getError()));
        field.setText("-90");
        // The bound itself is accepted: -90 clears the error.
        assertNull(field.getError());
    }

    /**
     * The parent entry's file name is " ..", so a listing reads like " ..|trips".
     */
    private static String names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((File) list.getAdapter().getItem(i)).getName());
        return String.join("|", names);
    }

    /** Applies a MapStyle of the type with value 0 to a map with the default theme. */
    private String recolour(int type) throws Exception {
        // The theme is read from the layer at index 1, taken to be the vector base layer; the cast
        // fails if the order differs.
        Map map = new MapView(activity, null).map();
        map.setBaseMap(new VectrumGeojsonTileSource(TestSupport.SERVER + "/tiles/{Z}/{X}/{Y}.json"));
        map.setTheme(VtmThemes.DEFAULT);
        List<RenderStyle<?>> lines = new ArrayList<>(), outlines = new ArrayList<>(), areas = new ArrayList<>();
        ((RenderTheme) ((VectorTileLayer) map.layers().get(1)).getTheme()).traverseRules(new Rule.RuleVisitor() {
            @Override
            public void apply(Rule rule) {
                for (RenderStyle<?> style : rule.styles) {
                    if (style instanceof LineStyle)
                        (((LineStyle) style).outline ? outlines : lines).add(style);
                    else if (style instanceof AreaStyle)
                        areas.add(style);
                }
                // super.apply carries the visit on into the rule's sub-rules; without it only the
                // top-level rules would be sorted.
                super.apply(rule);
            }
        });
        // A grey background has non-zero red and blue, so a black result can only come from the
        // style.
        MapRenderer.setBackgroundColor(0xff808080);
        MapStyle style = new MapStyle(type);
        style.setMap(map);
        style.setVal(0);
        // mClearColor is a private static field, read by reflection; black is judged on its red
        // and blue parts only.
        Field clear = MapRenderer.class.getDeclaredField("mClearColor");
        clear.setAccessible(true);
        float[] background = (float[]) clear.get(null);
        return "lines " + black(lines) + ", outlines " + black(outlines) + ", areas " + black(areas)
                + ", background " + (background[0] == 0 && background[2] == 0 ? "black" : "kept");
    }

    private static String black(List<RenderStyle<?>> styles) {
        // Styles that are black from the start (RGB zero) are skipped, since no change can show on
        // them; a style changed to something other than black counts in neither tally. The result
        // is "black" when only black changes were seen, "kept" when only unchanged styles were,
        // and otherwise the counts, such as "3/5".
        int black = 0, kept = 0;
        for (RenderStyle<?> style : styles) {
            int before = style instanceof LineStyle ? ((LineStyle) style).color : ((AreaStyle) style).color;
            int now = style instanceof LineStyle ? ((LineStyle) style.current()).color : ((AreaStyle) style.current()).color;
            if ((before & 0xffffff) == 0)
                continue;
            if (now == before)
                kept++;
            else if ((now & 0xffffff) == 0)
                black++;
        }
        return kept == 0 && black > 0 ? "black" : black == 0 && kept > 0 ? "kept" : black + "/" + kept;
    }
}
