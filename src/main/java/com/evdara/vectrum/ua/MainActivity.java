/*
 * Runs the main screen. onCreate reads the server addresses, token, e-mail and start location from
 * the launching intent. It then loads the settings, collects the allowed groups from the database
 * as favourites, opens the shared tile cache, shows a MapsFragment, and starts and binds
 * GEOLocator. Once bound, the service gets the servers, the layer filter and the point of
 * interest, and its OnDataListener callbacks hand items, paths, zone info and fixes to whichever
 * fragment mapScreen holds. The fragment calls browse after each map move, and browse turns the
 * favourites' enabled layers into three box queries. The dialogs' results replace the favourites,
 * switch the tile source, or start area caching through a CacheManager that stopCaching tears down
 * again.
 */
package com.evdara.vectrum.ua;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evdara.vectrum.ua.utils.Configuration;
import com.evdara.vectrum.ua.utils.DialogFilePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.android.cache.TileCache;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.io.File;
import java.util.List;
import java.util.TreeMap;

/**
 * Main screen, started by InitActivity (102) and by GEOLocator's notification. It starts and binds
 * GEOLocator, feeds it the servers and the enabled layers of the favourite groups, and hands what
 * arrives to the map screen shown (MapsFragment to browse, NaviFragment to follow the fix).
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements GEOLocator.OnDataListener,
        GroupsDialogFragment.GroupsActionListener, MapSourceDialogFragment.MapSourceActionListener {
    /**
     * getStringExtra returns null for a missing extra, so onCreate replaces these empty strings
     * with null when the activity is opened without them.
     */
    private String auth_server_addr = "";
    private String loc_server_addr = "";
    private String itinerary_server_addr = "";
    private String groups_server_addr = "";
    private String auth_token = null;
    private String user_email = null;
    private Location location;
    private SharedPreferences prefs;
    /**
     * A TreeMap keyed by group name, so dataLayers lists the groups in name order.
     */
    private TreeMap<String, UserGroup> favGroups = new TreeMap<>();
    /**
     * Null until the service connection arrives, and null again after it drops. Every use in this
     * class checks it first.
     */
    GEOLocator geoLocator;
    MapsFragment mapScreen;
    /**
     * mgr and cacheSource are set and cleared together: the manager opens cacheSource, and
     * stopCaching closes it after detaching the manager.
     */
    private CacheManager mgr;
    private TileCache tileCache;
    private TileSource cacheSource;

    private final ServiceConnection geoConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            geoLocator = ((GEOLocator.GEOBinder) service).getService();
            // Opened from the service's notification, the activity has no addresses or token: the
            // service keeps its own.
            if (auth_token != null)
                geoLocator.setServers(auth_server_addr, loc_server_addr, groups_server_addr, itinerary_server_addr,
                        auth_token, getResources().getDisplayMetrics().density);
            // The filter gets every enabled layer of every favourite, of any structure.
            geoLocator.setGroupFilter(dataLayers(null, false), favGroups);
            geoLocator.startDataUpdates(MainActivity.this, mapScreen.getPOI());
            // Schedules a box request for the current view without waiting for the user to move
            // the map.
            mapScreen.onMapMoved();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            geoLocator = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        auth_server_addr = intent.getStringExtra("com.evdara.vectrum.AUTH_SERVER");
        loc_server_addr = intent.getStringExtra("com.evdara.vectrum.LOC_SERVER");
        itinerary_server_addr = intent.getStringExtra("com.evdara.vectrum.ITINERARY_SERVER");
        groups_server_addr = intent.getStringExtra("com.evdara.vectrum.GROUPS_SERVER");
        auth_token = intent.getStringExtra("AUTH_TOKEN");
        user_email = intent.getStringExtra("EMAIL");
        location = intent.getParcelableExtra("LOCATION");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The settings must be loaded before the database path is built from them.
        Configuration.getInstance().load(this, prefs);
        File database = new File(Configuration.getInstance().getVectrumTileCache(), Utility.DATABASE_FILENAME);
        // Without the database file there are no favourites, and tileCache stays null.
        // getTileSource then passes that null to online sources.
        if (database.exists()) {
            GroupsCache gcache = new GroupsCache(this, null, database.getAbsolutePath());
            // Only groups whose status equals Utility.ALLOWED, ignoring case, become favourites. A
            // later group with the same name replaces an earlier one.
            for (UserGroup group : gcache.getAll().values())
                if (group.getUstatus().equalsIgnoreCase(Utility.ALLOWED))
                    favGroups.put(group.getName(), group);
            gcache.dispose();
            // The map reads its tiles from the cache first, where InitActivity and area caching
            // put them.
            tileCache = new TileCache(this, null, database.getAbsolutePath());
            tileCache.setCacheSize(Configuration.getInstance().getTileFileSystemCacheMaxBytes());
        }

        // The fragment is shown before the service is bound, so mapScreen is already set when
        // onServiceConnected uses it.
        showScreen(new MapsFragment());

        Intent service = new Intent(this, GEOLocator.class);
        // Started as well as bound, so the service keeps running after this activity unbinds.
        startService(service);
        bindService(service, geoConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The area download is stopped and its source closed before the shared tile cache is
        // disposed.
        stopCaching();
        if (tileCache != null)
            tileCache.dispose();
        if (geoLocator != null)
            geoLocator.stopDataUpdates(this);
        // Bound unconditionally in onCreate, so unbound unconditionally here.
        unbindService(geoConnection);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK with an empty intent whenever the user leaves by Back.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void showScreen(MapsFragment screen) {
        mapScreen = screen;
        // commitNow runs the transaction at once, so the fragment's view and map exist before
        // getPOI reads the map centre below.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, screen).commitNow();
        // Before the service is bound, onServiceConnected does this same work.
        if (geoLocator != null) {
            geoLocator.setPOI(screen.getPOI());
            screen.onMapMoved();
        }
    }

    Location getStartLocation() {
        return location;
    }

    TreeMap<String, UserGroup> getFavGroups() {
        return favGroups;
    }

    /**
     * The enabled layers of the favourite groups as "group#layer" joined by "@", as GEOLocator.alarm
     * reads them; with a structure given, only the layers of that structure, and of ItemizedLayer
     * only the alert layers (isalert) or only the dynamic-data ones, as alarm splits them.
     */
    String dataLayers(String structure, boolean isalert) {
        // Example: favourite A has enabled layers x (ItemizedLayer, isalert true) and y
        // (PathLayer). dataLayers(null, false) gives "A#x@A#y", and dataLayers("ItemizedLayer",
        // true) gives "A#x". dataLayers("ItemizedLayer", false) and dataLayers("PolygonLayer",
        // false) both give "".
        StringBuilder layers = new StringBuilder();
        for (UserGroup group : favGroups.values()) {
            JSONArray jLayers = group.getLayers();
            for (int i = 0; jLayers != null && i < jLayers.length(); i++) {
                JSONObject layer = jLayers.optJSONObject(i);
                // isalert is compared only when the structure asked for is ItemizedLayer; for
                // other structures it is ignored.
                if (!layer.optBoolean("enabled") || (structure != null && !structure.equals(layer.optString("structure")))
                        || ("ItemizedLayer".equals(structure) && layer.optBoolean("isalert") != isalert))
                    continue;
                if (layers.length() > 0) layers.append('@');
                layers.append(group.getName()).append('#').append(layer.optString("name"));
            }
        }
        return layers.toString();
    }

    /**
     * "group#layer@group#layer" rewritten as the "group:layer#" origins the queries take.
     */
    static String origins(String layers) {
        // The replacements run in this order so that the group-layer '#' becomes ':' before the
        // '@' separators become '#'. For example, "A#x@B#y" gives "A:x#B:y#". An empty list stays
        // empty, so a concatenation of origins skips it.
        return layers.isEmpty() ? "" : layers.replace('#', ':').replace('@', '#') + "#";
    }

    /**
     * Hands the map box to the service's box requests: alerts, zones and paths, dynamic data.
     */
    void browse(GeoPoint centre, BoundingBox box) {
        // Before the service is bound there is nothing to ask, and onServiceConnected schedules a
        // request itself.
        if (geoLocator == null) return;
        geoLocator.setPOI(centre);
        geoLocator.find_item_bb_ws(box, dataLayers("ItemizedLayer", true));
        // Zones and paths share one request, so the polygon and path origins are joined into one
        // string.
        geoLocator.find_path_BB_ws(box, origins(dataLayers("PolygonLayer", false)) + origins(dataLayers("PathLayer", false)));
        geoLocator.find_item_dyn_bb_ws(box, dataLayers("ItemizedLayer", false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_groups) {
            Bundle args = new Bundle();
            args.putString("com.evdara.vectrum.CALL_GROUPS_MODE", Utility.MODE_MENU);
            args.putString("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
            args.putString("com.evdara.vectrum.LOC_SERVER", loc_server_addr);
            args.putString("com.evdara.vectrum.GROUPS_SERVER", groups_server_addr);
            args.putString("AUTH_TOKEN", auth_token);
            args.putString("EMAIL", user_email);
            // The groups dialog gets the map's current box as DEGBBOX.
            args.putString("DEGBBOX", mapScreen.getBoundingBox().format());
            GroupsDialogFragment dialog = new GroupsDialogFragment();
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "groups");
        } else if (id == R.id.menu_mapsource) {
            Bundle args = new Bundle();
            args.putString("currentSource", prefs.getString(Utility.DEF_TILESOURCE, Utility.DEFAULT_TILESOURCE.getSimpleName()));
            args.putBoolean("offlineMode", prefs.getBoolean(Utility.MAPS_OFFLINE_MODE, false));
            MapSourceDialogFragment dialog = new MapSourceDialogFragment();
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "mapsource");
        } else if (id == R.id.menu_navigation) {
            // Toggles between the two screens. NaviFragment is passed where showScreen expects a
            // MapsFragment.
            showScreen(mapScreen instanceof NaviFragment ? new MapsFragment() : new NaviFragment());
        } else if (id == R.id.menu_preferences) {
            startActivityForResult(new Intent(this, PreferenceActivity.class), Utility.REQ_CODE_PREFS);
        } else if (id == R.id.menu_help) {
            startActivityForResult(new Intent(this, HelpActivity.class), Utility.REQ_CODE_HELP);
        } else if (id == R.id.menu_licenses) {
            startActivityForResult(new Intent(this, LicenseActivity.class), Utility.REQ_CODE_LIC);
        } else
            return super.onOptionsItemSelected(item);
        // true marks the item as handled; unknown items go to the superclass above.
        return true;
    }

    @Override
    public void onGroupsAction(AlertDialog mAlertDialog, int mMode, TreeMap<String, UserGroup> mGroups, boolean mChanged) {
        // An unchanged result leaves the filter and the shown data alone.
        if (!mChanged) return;
        favGroups = mGroups;
        if (geoLocator != null)
            geoLocator.setGroupFilter(dataLayers(null, false), favGroups);
        // The old markers, zones and paths disappear at once, and a new box request follows a
        // second later.
        mapScreen.clearData();
        mapScreen.onMapMoved();
    }

    /**
     * The tile source kept under DEF_TILESOURCE, with the map file kept under DEF_TILESOURCE_FILES
     * for an offline source; null when it cannot be opened.
     */
    TileSource getTileSource() {
        String name = prefs.getString(Utility.DEF_TILESOURCE, Utility.DEFAULT_TILESOURCE.getSimpleName());
        try {
            // The stored name is looked up in Utility.tileSourcesTable, and its class is created
            // with the no-argument constructor. A reflection failure yields null, which
            // MapsFragment.setTileSource ignores, so the current source stays.
            TileSource source = (TileSource) Utility.tileSourcesTable.get(name).newInstance();
            // An offline map file source reads the stored file and is not given the tile cache;
            // every other source shares tileCache.
            if (source instanceof MapFileTileSource)
                ((MapFileTileSource) source).setMapFile(prefs.getString(Utility.DEF_TILESOURCE_FILES, ""));
            else
                source.setCache(tileCache);
            return source;
        } catch (IllegalAccessException | InstantiationException e) {
            return null;
        }
    }

    /**
     * Keeps the picked source and shows it on the map; area caching starts over on it.
     */
    private void useTileSource(SharedPreferences.Editor picked) {
        // apply updates the in-memory preferences at once, so getTileSource below already reads
        // the new choice.
        picked.apply();
        // A running area download used the old source, so it is stopped and that source is closed.
        stopCaching();
        mapScreen.setTileSource(getTileSource());
    }

    private void stopCaching() {
        if (mgr == null) return;
        mgr.detach();
        // The progress bar sits in the fragment's layout and is found here through the activity's
        // view tree.
        findViewById(R.id.cache_progress).setVisibility(View.GONE);
        cacheSource.close();
        mgr = null;
    }

    @Override
    public void onMapSourceAction(AlertDialog dialog, int source, String name) {
        // Code 30 downloads the box currently shown over the source's full zoom range. The manager
        // and its source are created once and reused for later requests until stopCaching, so
        // several downloads can run side by side on them.
        if (source == 30) {
            if (mgr == null) {
                cacheSource = getTileSource();
                mgr = new CacheManager(this, cacheSource, cacheSource.getZoomLevelMin(), cacheSource.getZoomLevelMax(), true);
            }
            mgr.downloadAreaAsyncNoUI(mapScreen.getBoundingBox(), cacheSource.getZoomLevelMin(), cacheSource.getZoomLevelMax(),
                    mapScreen.getCacheCallback());
        } else if (source == 41 || source == 42) {
            // Codes 41 and 42 only set the offline flag: 42 sets it and 41 clears it.
            prefs.edit().putBoolean(Utility.MAPS_OFFLINE_MODE, source == 42).apply();
        } else if (Utility.tileSourcesTable.get(name) == MapFileTileSource.class) {
            // A map file source needs a file. The picked .map file is opened once to check it,
            // closed again, and only then stored together with the source name.
            new DialogFilePicker(this, new DialogFilePicker.PickFile() {
                @Override
                public void onPickFile(String choice) {
                    MapFileTileSource mapFile = new MapFileTileSource();
                    // If setMapFile fails, the check short-circuits, so open is not called for a
                    // file that was not accepted.
                    if (!mapFile.setMapFile(choice) || !mapFile.open().isSuccess()) {
                        Toast.makeText(MainActivity.this, getString(R.string.mapfile_cannot_open, choice), Toast.LENGTH_LONG).show();
                        return;
                    }
                    mapFile.close();
                    useTileSource(prefs.edit().putString(Utility.DEF_TILESOURCE, name)
                            .putString(Utility.DEF_TILESOURCE_FILES, choice));
                }
            }, null, false, ".map");
        } else if (Utility.tileSourcesTable.containsKey(name)) {
            // Any other known name switches at once; an unknown name changes nothing.
            useTileSource(prefs.edit().putString(Utility.DEF_TILESOURCE, name));
        }
        // The dialog closes whatever the code, even before a map file is picked.
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onServersReceived(String auth, String loc, String itinerary, String groups) {
        // Kept so the options menu can pass them to the groups dialog.
        auth_server_addr = auth;
        loc_server_addr = loc;
        itinerary_server_addr = itinerary;
        groups_server_addr = groups;
    }

    @Override
    public void onLocationUpdated(Location location) {
        // Opened without a location (from the service's notification), the first fix places the map.
        if (this.location == null)
            mapScreen.map.setMapPosition(location.getLatitude(), location.getLongitude(), 1 << 14);
        this.location = location;
        mapScreen.onLocationUpdated(location);
    }

    @Override
    public void onDataRequested(boolean sourceAutoUpdate) {
    }

    @Override
    public void onItemReceived(JSONArray points, boolean staticLocationData, boolean itemise, long timestamp, boolean isDynamicData) {
        // A null array means the service stored the answer in the cache: read it back from there.
        if (points == null && geoLocator != null && geoLocator.getDataCache() != null && timestamp != -1) {
            GeoPoint poi = mapScreen.getCentre();
            // Alert answers are read back for the alert layers around the map centre, and dynamic
            // answers for the other item layers. With a timestamp of -1, nothing is read back.
            String layers = origins(dataLayers("ItemizedLayer", !isDynamicData));
            points = isDynamicData ? geoLocator.getDataCache().getDynData(layers)
                    : geoLocator.getDataCache().getAlerts(poi.getLatitude(), poi.getLongitude(), 0, layers);
        }
        if (points != null)
            mapScreen.showItems(points, isDynamicData);
    }

    @Override
    public void onPathReceived(TreeMap<String, List<PolygonDrawable>> dataZones, TreeMap<String, List<GeoPoint>> dataPaths,
                               boolean staticLocationData, long timestamp, boolean isDynamicData) {
        // Paths are shown only when both maps arrive; if either is null, the map stays as it is.
        if (dataZones != null && dataPaths != null)
            mapScreen.showPaths(dataZones, dataPaths);
    }

    @Override
    public void onZoneInfo(JSONObject zone, int zoneMainCategory, JSONObject near_zone, int near_zone_mainCategory, int near_zone_distance) {
        mapScreen.onZoneInfo(zone, near_zone, near_zone_distance);
    }
}
