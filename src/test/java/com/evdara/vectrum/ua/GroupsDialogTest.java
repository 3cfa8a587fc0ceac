/*
 * Drives the groups dialog that MainActivity opens from its menu, with TestSupport supplying the
 * test server, the cache folder and the stored favourites. Each test starts the activity with its
 * own account email and waits for the dialog fragment, tagged "groups", to fill its favourites
 * ListView and its Spinner of groups found. Group details are taken from the latest AlertDialog,
 * checked by its group name. GroupsCache and DataCache are opened on the same database file as the
 * app, and each is disposed before the app needs the database or right after it has been read.
 */
package com.evdara.vectrum.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.evdara.vectrum.ua.utils.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The groups dialog as MainActivity opens it from its menu, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsDialogTest {
    /**
     * The activity under test, set by start() or, in the no-database test, through its controller.
     */
    private MainActivity main;

    /** A selection reaches the listener once, through the spinner's own layout, as on a device. */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinnerSelection() {
        // Cleared after each test, so tests elsewhere run with Robolectric's default spinner
        // behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void openingSyncsFavouritesAndListsTheGroupsOfTheMapBox() throws Exception {
        // Both the tiles folder and the database are present, so the groups cache can be edited
        // before the activity starts.
        TestSupport.useCache(true, true);
        TestSupport.favourites("Vectrum Basic", "Free Ukraine");
        GroupsCache cache = groupsCache();
        // The user's own layer settings, and a layer the server no longer sends.
        JSONObject basic = cache.getGroup("Vectrum Basic");
        JSONObject alerts = basic.getJSONArray("layers").getJSONObject(0);
        // User settings that the sync has to keep over the server's values for this layer.
        alerts.put("enabled", false).put("zmin", 12).put("zmax", 16);
        // The layer is copied through its JSON text so that renaming the copy does not rename
        // "alerts" as well.
        basic.getJSONArray("layers").put(new JSONObject(alerts.toString()).put("name", "gone"));
        cache.saveGroup("Vectrum Basic", basic);
        // A favourite the server no longer knows (id 99), with data in the data cache.
        JSONObject closed = cache.getGroup("Free Ukraine").put("id", 99).put("name", "Closed Group");
        // The old entry is deleted first, so only the renamed copy is left for the sync to find.
        cache.deleteGroup("Free Ukraine");
        cache.saveGroup("Closed Group", closed);
        // Disposed before the activity opens the same database.
        cache.dispose();
        DataCache data = dataCache();
        data.setFavGroups(new TreeMap<>());
        // An alert stamped with the current time and a ttl, so it is still live when the sync
        // runs.
        JSONObject alert = new JSONObject().put("id", "7").put("kind", "1").put("alertname", "Warning")
                .put("lat", "50.45").put("lon", "30.52").put("localtime", "" + System.currentTimeMillis()).put("ttl", "60");
        data.storeData(new JSONArray().put(new JSONObject().put("groupname", "Closed Group")
                .put("layer", new JSONObject().put("layername", "warnings").put("alerts", new JSONArray().put(alert)))), true,
                System.currentTimeMillis());
        // Makes sure the data is there beforehand, so the later check shows the sync removed it.
        assertTrue(data.exist("Closed Group"));
        data.dispose();

        open("groups-sync@example.com");

        // The unknown favourite is gone from the list and only the known one is left.
        assertEquals(Arrays.asList("Vectrum Basic"), names(favourites()));
        cache = groupsCache();
        assertFalse(cache.exist("Closed Group"));
        JSONArray layers = cache.getGroup("Vectrum Basic").getJSONArray("layers");
        cache.dispose();
        // These are the server's four layers: "gone" is dropped, while "alerts" keeps the user's
        // enabled flag and zoom range.
        assertEquals(4, layers.length());
        assertEquals("alerts", layers.getJSONObject(0).getString("name"));
        assertFalse(layers.getJSONObject(0).getBoolean("enabled"));
        assertEquals(12, layers.getJSONObject(0).getInt("zmin"));
        assertEquals(16, layers.getJSONObject(0).getInt("zmax"));
        // Server order is kept, with "roads" last.
        assertEquals("roads", layers.getJSONObject(3).getString("name"));
        data = dataCache();
        // Removing the unknown group also drops its cached data.
        assertFalse(data.exist("Closed Group"));
        data.dispose();
        // The map's box (zoom 14 at the start) holds data of two other groups; the private group's
        // lies west of it, and the favourite is left out.
        assertEquals(Arrays.asList(getString(R.string.select_from_groups_prompt), "Free Ukraine", "Transit Plus"),
                names(found()));
    }

    @Test
    public void searchWithDoneListsTheMatchesAndOpensTheList() throws Exception {
        TestSupport.useCache(true, true);
        TestSupport.favourites("Vectrum Basic");
        open("groups-search@example.com");

        // The Done action starts the search itself; no other button is pressed.
        EditText search = view(R.id.all_groups_search);
        search.setText("transport");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Two items means the prompt row plus the one match.
        TestSupport.idleUntil(() -> found().getCount() == 2, 20);

        assertEquals("Transit Plus", ((UserGroup) found().getItem(1)).getName());
        // The popup is the Spinner's private field, read by reflection to check that the drop-down
        // opened once the results came in.
        Object popup = ReflectionHelpers.getField(view(R.id.all_groups_spinner), "mPopup");
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(popup, "isShowing"));
    }

    @Test
    public void detailsOfAPublicGroupAndJoiningItSavesTheFavourite() throws Exception {
        TestSupport.useCache(true, true);
        TestSupport.favourites("Vectrum Basic");
        open("groups-public@example.com");

        AlertDialog details = pick("Free Ukraine");
        assertEquals("Free Ukraine", text(details, R.id.group_name));
        assertEquals("Warnings, fuel stations, curfew areas and evacuation routes.", text(details, R.id.group_desc));
        assertEquals("https://groups.example/free", text(details, R.id.group_url));
        assertNotNull(((ImageView) details.findViewById(R.id.group_logo)).getDrawable());
        ViewGroup pictos = details.findViewById(R.id.picto_lay);
        // The last pictogram belongs to the alert kind, tagged with its alert name.
        View picto = pictos.getChildAt(pictos.getChildCount() - 1);
        assertEquals("Warning", picto.getTag());
        assertNotNull(((ImageView) picto).getDrawable());
        Spinner layers = details.findViewById(R.id.av_layers_list);
        assertEquals(4, layers.getAdapter().getCount());
        // The adapter builds row 2 directly, so the row can be checked without opening the
        // drop-down.
        View row = layers.getAdapter().getView(2, null, layers);
        assertEquals("Curfew areas", ((TextView) row.findViewById(R.id.group_layer_name)).getText().toString());
        // In the details of a group not yet joined, the layer rows show no check box, and the
        // private block and the remove button are hidden too.
        assertEquals(View.GONE, row.findViewById(R.id.group_layer_check).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.group_public_block).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.group_remove_but).getVisibility());

        details.findViewById(R.id.group_add_but).performClick();
        // Joining closes the details once the server answers.
        TestSupport.idleUntil(() -> !details.isShowing(), 20);

        // The toast is the success text followed by the status the server gives.
        assertEquals(getString(R.string.groups_userjoin_ok) + "Allowed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Vectrum Basic", "Free Ukraine"), names(favourites()));
        // A joined group leaves the list of groups found.
        assertFalse(names(found()).contains("Free Ukraine"));
        GroupsCache cache = groupsCache();
        // The server status is stored with the group in the cache.
        assertEquals("Allowed", cache.getGroup("Free Ukraine").getString("ustatus"));
        cache.dispose();
    }

    @Test
    public void privateGroupSendsTheCommentShowsTheStatusAndCancelKeepsOnlyAllowedGroups() throws Exception {
        TestSupport.useCache(true, true);
        TestSupport.favourites("Vectrum Basic");
        // Only started: the map must move first, because the groups found depend on the map's box.
        start("groups-private@example.com");
        volunteersArea();
        openDialog();

        AlertDialog details = pick("Kyiv Volunteers");
        assertEquals(View.VISIBLE, details.findViewById(R.id.group_public_block).getVisibility());
        // The notice is the group_private_warn text, formatted with the name the server sends for
        // this group.
        assertEquals(main.getString(R.string.group_private_warn, "Kyiv Volunteers HQ"), text(details, R.id.group_public_notice));
        EditText comment = details.findViewById(R.id.group_public_comment);
        assertEquals(View.VISIBLE, comment.getVisibility());
        // Sent with the join request of the private group.
        comment.setText("I live nearby");
        details.findViewById(R.id.group_add_but).performClick();
        TestSupport.idleUntil(() -> !details.isShowing(), 20);

        assertEquals(getString(R.string.groups_userjoin_ok) + "Pending", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Vectrum Basic", "Kyiv Volunteers"), names(favourites()));
        // Row 1 is built through the adapter so its status view can be read.
        TextView status = favourites().getView(1, null, view(R.id.favorite_groups_list)).findViewById(R.id.group_userstatus);
        assertEquals("Pending", status.getText().toString());
        // A pending status is shown in red.
        assertEquals(Color.RED, status.getCurrentTextColor());

        // Back closes the groups dialog and hands the favourites to the activity.
        cancel();
        // The pending group is dropped on the way out: only allowed groups stay in the activity's
        // map.
        assertEquals(Arrays.asList("Vectrum Basic"), new ArrayList<>(main.getFavGroups().keySet()));
    }

    @Test
    public void extensionGroupIsJoinedOnlyWithTheSub2Product() throws Exception {
        TestSupport.useCache(true, true);
        TestSupport.favourites("Vectrum Basic");
        open("groups-extension@example.com");

        AlertDialog details = pick("Transit Plus");
        // Without the product, the notice asks for the subscription and the add button is hidden.
        assertEquals(getString(R.string.group_extension_sub_req), text(details, R.id.group_public_notice));
        assertEquals(View.GONE, details.findViewById(R.id.group_add_but).getVisibility());
        // OK closes the details; cancel then closes the groups dialog so it can be opened again
        // below.
        details.findViewById(R.id.group_ok_but).performClick();
        cancel();

        // The paid path, reached in the test alone by the stored product.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("PRODUCT", "sub_2").commit();
        // Opened again, so the dialog reads the stored product afresh.
        openDialog();
        AlertDialog paid = pick("Transit Plus");
        // With the product, no notice or comment block is shown.
        assertEquals(View.GONE, paid.findViewById(R.id.group_public_block).getVisibility());
        paid.findViewById(R.id.group_add_but).performClick();
        TestSupport.idleUntil(() -> !paid.isShowing(), 20);

        assertEquals(Arrays.asList("Vectrum Basic", "Transit Plus"), names(favourites()));
        // After the join, the latest dialog is a warning about extension groups.
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(getString(R.string.group_extension_warn), shadowOf(warning).getMessage().toString());
    }

    @Test
    public void suspendedUserIsRefused() throws Exception {
        TestSupport.useCache(true, true);
        TestSupport.favourites("Vectrum Basic");
        start("suspended@example.com");
        volunteersArea();
        openDialog();
        // The sync brings the group the server counts the user in, with the status given there.
        assertEquals(Arrays.asList("Kyiv Volunteers", "Vectrum Basic"), names(favourites()));
        assertEquals("SUSPENDED", ((UserGroup) favourites().getItem(0)).getUstatus());

        AlertDialog details = pick("Kyiv Volunteers");
        details.findViewById(R.id.group_add_but).performClick();
        TestSupport.idleUntil(() -> !details.isShowing(), 20);

        // The refusal toast carries the status, and the list keeps both entries.
        assertEquals(getString(R.string.groups_userstatus_fail) + "SUSPENDED", ShadowToast.getTextOfLatestToast());
        assertEquals(2, favourites().getCount());
    }

    @Test
    public void removingAFavouriteThenCancelHandsTheRestToTheService() throws Exception {
        TestSupport.useCache(true, true);
        TestSupport.favourites("Vectrum Basic", "Free Ukraine");
        open("groups-remove@example.com");

        // Tapping a favourite opens its details at once, without waiting.
        AlertDialog basic = favourite("Vectrum Basic");
        // Vectrum Basic cannot be removed, so its remove button is hidden.
        assertEquals(View.GONE, basic.findViewById(R.id.group_remove_but).getVisibility());
        basic.findViewById(R.id.group_ok_but).performClick();
        AlertDialog free = favourite("Free Ukraine");
        free.findViewById(R.id.group_remove_but).performClick();

        // Remove closes the details without a further confirmation.
        assertFalse(free.isShowing());
        assertEquals(Arrays.asList("Vectrum Basic"), names(favourites()));
        // The removed group can be found and joined again.
        assertTrue(names(found()).contains("Free Ukraine"));
        GroupsCache cache = groupsCache();
        assertFalse(cache.exist("Free Ukraine"));
        cache.dispose();

        cancel();
        assertEquals(Arrays.asList("Vectrum Basic"), new ArrayList<>(main.getFavGroups().keySet()));
        // The activity hands the geolocator the very same map object, not a copy.
        assertSame(main.getFavGroups(), ReflectionHelpers.getField(main.geoLocator, "favGroupsMap"));
        // The layer list is a string of group#layer entries, starting with the remaining
        // favourite's first layer.
        String layers = ReflectionHelpers.getField(main.geoLocator, "data_layers");
        assertTrue(layers, layers.startsWith("Vectrum Basic#alerts") && !layers.contains("Free Ukraine"));
    }

    @Test
    public void layerSwitchedOffAndZoomRangeSetAreSavedByOk() throws Exception {
        TestSupport.useCache(true, true);
        TestSupport.favourites("Vectrum Basic", "Free Ukraine");
        open("groups-layers@example.com");

        AlertDialog details = favourite("Free Ukraine");
        Spinner layers = details.findViewById(R.id.av_layers_list);
        // Layer 0 starts out enabled, and the click turns it off.
        CheckBox check = layers.getAdapter().getView(0, null, layers).findViewById(R.id.group_layer_check);
        assertTrue(check.isChecked());
        check.performClick();

        // Tapping a layer row opens that layer's own dialog with its description and zoom range.
        layers.getAdapter().getView(1, null, layers).performClick();
        AlertDialog layer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Fuel stations", text(layer, R.id.layer_desc));
        // Shown as zmin/zmax.
        assertEquals("10/18", text(layer, R.id.zoomvalue));
        // Absolute zooms 6..20: thumbs at 6 and 10 are zooms 12 and 16.
        ((RangeBar) layer.findViewById(R.id.rangebar)).setThumbIndices(6, 10);
        assertEquals("12/16", text(layer, R.id.zoomvalue));
        // The layer dialog closes, but the cache is written only by the group's OK below.
        layer.findViewById(R.id.layer_ok_but).performClick();
        assertFalse(layer.isShowing());
        details.findViewById(R.id.group_ok_but).performClick();

        GroupsCache cache = groupsCache();
        JSONArray saved = cache.getGroup("Free Ukraine").getJSONArray("layers");
        cache.dispose();
        // Both changes were saved by that single OK press.
        assertFalse(saved.getJSONObject(0).getBoolean("enabled"));
        assertEquals(12, saved.getJSONObject(1).getInt("zmin"));
        assertEquals(16, saved.getJSONObject(1).getInt("zmax"));
    }

    @Test
    public void withoutDatabaseTheDialogOpensAndASearchAnsweredAfterItsActivityIsLeft() throws Exception {
        // The tiles folder is there but the database is not; opening the dialog has to create it.
        TestSupport.useCache(true, false);
        TestSupport.service();
        // The controller is kept so the activity can be taken through pause, stop and destroy
        // later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                TestSupport.mainIntent().putExtra("EMAIL", "groups-new@example.com")).setup();
        main = controller.get();
        shadowOf(main).clickMenuItem(R.id.menu_groups);
        // a new account without favourites, and the groups of the map box
        TestSupport.idleUntil(() -> dialog() != null && found().getCount() > 1 && ShadowToast.shownToastCount() > 0, 20);
        // The database file now exists.
        assertTrue(database().exists());

        EditText search = view(R.id.all_groups_search);
        search.setText("no such group");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The toast count before the activity is left; any answer arriving afterwards must not add
        // to it.
        int toasts = ShadowToast.shownToastCount();
        // The activity is destroyed while the search is still pending.
        controller.pause().stop().destroy();
        // Three seconds of real time, idling the main looper every 20 ms so that a late answer
        // would be delivered and show up.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // --- the dialog as MainActivity shows it

    private void open(String email) throws InterruptedException {
        start(email);
        openDialog();
    }

    private void start(String email) {
        TestSupport.service();
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.mainIntent().putExtra("EMAIL", email)).setup().get();
    }

    /** The map moved to the private group's area, north-west of the start. */
    private void volunteersArea() {
        // A scale of 1 << 14 is zoom 14; the point lies north-west of the start.
        main.mapScreen.map.setMapPosition(50.46, 30.50, 1 << 14);
    }

    /** MainActivity's menu item, then both answers (favourites and the groups found) in. */
    private void openDialog() throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.menu_groups);
        // A found count above 1 means at least one group besides the prompt row.
        TestSupport.idleUntil(() -> dialog() != null && favourites().getCount() > 0 && found().getCount() > 1, 20);
    }

    private Dialog dialog() {
        GroupsDialogFragment fragment = (GroupsDialogFragment) main.getFragmentManager().findFragmentByTag("groups");
        // Null when the fragment is gone, which is what cancel() waits for.
        return fragment == null ? null : fragment.getDialog();
    }

    /** Back on the dialog. */
    private void cancel() throws InterruptedException {
        Dialog dialog = dialog();
        dialog.onBackPressed();
        TestSupport.idleUntil(() -> dialog() == null, 20);
    }

    private <T extends View> T view(int id) {
        // Looks views up in the groups dialog, not in the activity.
        return dialog().findViewById(id);
    }

    private Adapter favourites() {
        return ((ListView) view(R.id.favorite_groups_list)).getAdapter();
    }

    private Adapter found() {
        return ((Spinner) view(R.id.all_groups_spinner)).getAdapter();
    }

    /** Picks the named group in the list of groups found: its details. */
    private AlertDialog pick(String name) throws InterruptedException {
        Spinner spinner = view(R.id.all_groups_spinner);
        // The index comes from the found list; with the real spinner selection on, the listener
        // runs once through layout.
        spinner.setSelection(names(found()).indexOf(name));
        // The details open only after their data is in, so this waits up to 10.
        TestSupport.idleUntil(() -> detailsOf(name) != null, 10);
        return detailsOf(name);
    }

    /** Taps the named favourite: its details. */
    private AlertDialog favourite(String name) {
        ListView list = view(R.id.favorite_groups_list);
        int pos = names(favourites()).indexOf(name);
        // Uses the row's position as its id, then reads the details at once.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        return detailsOf(name);
    }

    private static AlertDialog detailsOf(String name) {
        // Returns the latest dialog only if it is showing and has a group_name field with this
        // name, so the list dialogs and older details are never taken.
        AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return latest != null && latest.isShowing() && latest.findViewById(R.id.group_name) != null
                && name.equals(text(latest, R.id.group_name)) ? latest : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<>();
        // Every item, the prompt row included, is cast to UserGroup; the prompt's name is its
        // text.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((UserGroup) adapter.getItem(i)).getName());
        return names;
    }

    private static String getString(int id) {
        return TestSupport.context().getString(id);
    }

    private static File database() {
        // The database lives in the tile cache folder from Configuration.
        return new File(Configuration.getInstance().getVectrumTileCache(), Utility.DATABASE_FILENAME);
    }

    private static GroupsCache groupsCache() {
        // Each call opens a new cache on the app's database; the caller must dispose it.
        return new GroupsCache(TestSupport.context(), null, database().getAbsolutePath());
    }

    private static DataCache dataCache() {
        return new DataCache(TestSupport.context(), null, database().getAbsolutePath());
    }
}
