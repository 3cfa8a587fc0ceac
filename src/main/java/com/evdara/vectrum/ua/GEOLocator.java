/*
 * Runs as a foreground Android service that follows the device position, fetches alert points,
 * dynamic data and zone or path geometry for the layers a client selects, and reports them through
 * an OnDataListener while beeping when the position is inside or near a loaded polygon. Location
 * fixes drive the work: onLocationChanged throttles listener updates, then calls
 * checkZonesDistance and alarm. alarm parses the selected layers and, depending on connectivity
 * and the auth token, calls a web-service fetch or a DataCache lookup. Successful path fetches
 * rebuild dataZones and dataPaths, which checkZonesDistance reads under the same locks. Binding
 * hands the saved listener back to the client; unbinding parks it and posts a notification. alarm
 * does nothing until startDataUpdates has turned updatingDataOn on, and it needs setServers and
 * setGroupFilter to have supplied addresses, a token and layers.
 */
package com.evdara.vectrum.ua;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evdara.vectrum.ua.utils.Configuration;
import com.evdara.vectrum.ua.utils.MyMath;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.impl.PackedCoordinateSequenceFactory;
import org.locationtech.jts.util.GeometricShapeFactory;
import org.oscim.backend.canvas.Color;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;

/**
 * Receives fixes as a LocationListener and connectivity changes as a NetworkStateReceiver
 * listener. Its state is plain fields written from location callbacks, HTTP response handlers and
 * binder calls. Only dataZones and dataPaths are touched inside synchronized blocks.
 */
public class GEOLocator extends Service implements LocationListener, NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Built once by createNotification and reused, both for startForeground and for the
     * notification that each unbind posts.
     */
    private Notification notification;
    /**
     * Starts at 0 in onCreate and goes up by one on each unbind, so posted ids run 1, 2, 3 and
     * onBind cancels only the latest one.
     */
    private int notificationId;
    private NotificationManager notificationManager;

    /**
     * Base URLs, empty until setServers or a successful router reply in activate fills them; each
     * request appends its own path, such as "/VectrumG_Loc/getalerts" to loc_server_addr.
     */
    private String auth_server_addr = "";
    private String loc_server_addr = "";
    private String itinerary_server_addr = "";
    private String groups_server_addr = "";

    /**
     * Checked with Utility.isNull and Utility.isNotNull. While it fails isNotNull, alarm falls
     * back to cache lookups, and networkAvailable calls activate again.
     */
    private String auth_token = null;

    /**
     * Created in onStartCommand, acquired for 1000 ms on each unbind, and released on bind or
     * destroy if still held.
     */
    private PowerManager.WakeLock wakeLock = null;

    private final IBinder geoBinder = new GEOBinder();
    // Holds the pending router retry, so a new failure replaces it and destroy drops it.
    private final Handler retryHandler = new Handler();
    private boolean bound = false;

    private float MIN_DISTANCE_CHANGE = 5;
    private long MIN_TIME_BW_UPDATES = 10000;

    /**
     * Set only together with a non-null currentLoc, so code gated on it may read currentLoc's
     * coordinates.
     */
    private boolean located = false;
    private boolean updatingDataOn = false;
    /**
     * iConnected follows the last network callback. iInterrupted is set on network loss and
     * cleared before each request, so a handler that finds it true reports a lost connection;
     * being shared, a newer request clears it for older ones still in flight.
     */
    private boolean iConnected = false;
    private boolean iInterrupted = false;

    /**
     * False until the first fix after enableMyLocation, which gets passed to the listener at once
     * without throttling.
     */
    private boolean current_set = false;
    /**
     * locRefreshTime, expiredUpdateTime and checkDistRefreshTime start at -1, so the first
     * comparison of curTime against each of them passes.
     */
    private long locRefreshTime = -1;
    /**
     * Minimum gap, in ms, between listener location updates after the first fix.
     */
    private final long LOC_CHECK_TIME = 5000;
    private boolean isGPSEnabled = false;
    private long expiredUpdateTime = -1;
    /**
     * One hour in ms (3,600,000), the minimum spacing of the dynamic-data expiry check in alarm.
     */
    private final long DYNDATA_EXPIRED_CHECK_TIME = 1000 * 60 * 60;
    private boolean serviceAvailable = true;
    /**
     * Tells alarm whether cached dynamic data has already been delivered. When false, the next
     * alarm pass reads the cache again. setGroupFilter, startDataUpdates and most
     * update_item_dyn_ws outcomes reset it.
     */
    private boolean dynDataSent = false;
    /**
     * Once a cache lookup has been served, find_item_perim_cache and find_path_perim_cache return
     * early until one of these is cleared by onStartCommand, onBind, setPOI or a web-service
     * response.
     */
    private boolean item_cache_requested = false;
    private boolean path_cache_requested = false;

    /**
     * Selected layers as "group#layer" entries joined by "@", for example "g1#zones@g2#alerts".
     * alarm splits it on both separators.
     */
    private String data_layers = "";
    private Location currentLoc;
    private GeoPoint poiLoc;
    /**
     * Keyed by group name. alarm and the polygon builders look each group up here and then its
     * layer by name, so every group named in data_layers or in a fetched polygon must be present.
     */
    private TreeMap<String, UserGroup> favGroupsMap;
    /**
     * Maps "group#layer" to that layer's polygons. Replaced by each successful path fetch and read
     * by checkZonesDistance.
     */
    private final TreeMap<String, List<PolygonDrawable>> dataZones = new TreeMap<>();
    /**
     * Maps "group#layer#index" to the points of one non-polygon path, where index is the entry's
     * position in the fetched array.
     */
    private final TreeMap<String, List<GeoPoint>> dataPaths = new TreeMap<>();

    /**
     * RADIUS is sent as PERIMETER for alert queries and given to the cache alert lookup.
     * PERIMETERm is sent for path queries, filters cached polygons, and, divided by 3, limits
     * checkZonesDistance. The defaults are set separately; after setRadius, PERIMETERm is RADIUS
     * times 1,000,000.
     */
    private Double RADIUS = 0.2;
    private Double PERIMETERm = 30000.0;

    /**
     * Minimum gaps between alert fetches (300,000 ms) and path fetches (600,000 ms). The find_*
     * times record the last fetch and are compared with them in alarm.
     */
    private long WAIT_ITEM = 1000 * 60 * 5;
    private long WAIT_PATH = 1000 * 60 * 10;
    private long find_item_time = -1;
    private long find_path_time = -1;

    private List<Address> address;

    /**
     * Created in onCreate and released in onDestroy. notification_active silences the tones only;
     * onZoneInfo is still delivered.
     */
    private ToneGenerator toneGen1;
    private boolean notification_active = true;
    private long checkDistRefreshTime = -1;
    /**
     * Minimum gap, in ms, between zone checks and alarm passes in onLocationChanged.
     */
    private final long DIST_CHECK_TIME = 10000;
    /**
     * Scales the polygon stroke width: a density of 3.0 gives 2 * 3.0 = 6.
     */
    private float density;

    /**
     * Callbacks to the bound client. At the call sites, the second onItemReceived and the third
     * onPathReceived argument are true for web-service replies and false for cache reads, and the
     * timestamp is the reply's SERVER_TIME or -1. A call with null data is sent after each
     * onDataRequested that ends without results.
     */
    interface OnDataListener {

        void onServersReceived(String auth, String loc, String itinerary, String groups);
        void onLocationUpdated(Location location);
        void onDataRequested(boolean sourceAutoUpdate);
        void onItemReceived(JSONArray points, boolean staticLocationData, boolean itemise, long timestamp, boolean isDynamicData);

        void onPathReceived(TreeMap<String, List<PolygonDrawable>> dataZones, TreeMap<String, List<GeoPoint>> dataPaths, boolean staticLocationData, long timestamp, boolean isDynamicData);

        void onZoneInfo(JSONObject zone, int zoneMainCategory, JSONObject near_zone, int near_zone_mainCategory, int near_zone_distance);
    }

    /**
     * Holds the listener while no client is bound: onUnbind moves dataListener here and onBind
     * moves it back, so no callbacks go out while unbound.
     */
    private OnDataListener dataListener_saved;
    private OnDataListener dataListener;

    /**
     * Gives a client bound in the same process a direct reference to this service instance.
     */
    class GEOBinder extends Binder {
        GEOLocator getService() {
            return (GEOLocator.this);
        }
    }

    /**
     * Last set of points received or read, overwritten by each request and by
     * find_item_perim_cache.
     */
    private JSONArray jPoints;

    private NetworkStateReceiver networkStateReceiver;
    /**
     * Null when the cache file is missing. Most fetch methods and alarm return early in that case.
     */
    private DataCache mDataCache;

    public GEOLocator() {
    }

    @Override
    public void onCreate() {
        // createNotification must run before startForeground, which needs the built notification.
        super.onCreate();

        // The field declared further down is assigned here, before onStartCommand and
        // enableMyLocation use it.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        located = false;

        networkStateReceiver = new NetworkStateReceiver();
        // Unregistered in onDestroy. Until startDataUpdates adds this service as a listener of the
        // receiver, its callbacks are not wired to this object.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotification();

        notificationId = 0;

        // Foreground id 1 is the same id the first unbind reposts after raising notificationId
        // from 0 to 1.
        startForeground(1, notification);

    }

    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A disabled GPS provider only shows a toast; the network provider may still supply a
            // last-known position and updates.
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!isGPSEnabled) {
                Toast.makeText(getApplicationContext(), R.string.nolocation, Toast.LENGTH_SHORT).show();
            }
            // The network provider's last fix is preferred; the GPS one is used only when the
            // network provider has none.
            currentLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (currentLoc != null)
                located = true;
            else {
                currentLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (currentLoc != null)
                    located = true;
            }
        } catch (SecurityException e) {
            // Missing location permission is reported through a local broadcast that receivers in
            // the same process can act on; located stays false.
            Intent securityAlertIntent = new Intent("com.evdara.vectrum.securityalert");
            LocalBroadcastManager.getInstance(
                    GEOLocator.this).sendBroadcast(securityAlertIntent);
        }

        // Runs even after a SecurityException, since enableMyLocation catches its own per-provider
        // exceptions.
        enableMyLocation();

        /* Open the local data cache if its database file exists in the tile cache directory */

        String cache_dir = Configuration.getInstance().getVectrumTileCache().getAbsolutePath();
        // Passed unchanged to DataCache.setCacheSize.
        final long cache_mb_size = Configuration.getInstance().getTileFileSystemCacheMaxBytes();

        File dir = new File(cache_dir);
        File vectrumDb = null;
        // The cache is opened only when both the tile cache directory and "vectrum.db" inside it
        // exist. Otherwise mDataCache stays null, the user gets a toast, and alarm and the fetch
        // methods do nothing.
        if (dir.exists()) {
            vectrumDb = new File(dir, "vectrum.db");
            if (vectrumDb.exists()) {
                final String cache_file_name = vectrumDb.getAbsolutePath();
                mDataCache = new DataCache(this, null, cache_file_name);
                mDataCache.setCacheSize(cache_mb_size);
            } else
                mDataCache = null;
        } else {
            mDataCache = null;
        }

        if (mDataCache == null) {
            Context context = this.getApplicationContext();
            Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.cannot_start_no_storage), Toast.LENGTH_LONG).show();
        }

        // A new start lets the next alarm pass serve alerts and paths from the cache again.
        item_cache_requested = false;
        path_cache_requested = false;

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; onUnbind acquires it and a new start command replaces it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GeoLocator::lock");
        // With START_NOT_STICKY, Android does not recreate the service after killing it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any delivered fix, from GPS or network, marks GPS as enabled and the position as known,
        // which opens the location gate in alarm.
        currentLoc = location;
        isGPSEnabled = true;
        located = true;

        long curTime;

        if (!current_set) // first location fix. Promptly inform listener
        {
            current_set = true;
            if (dataListener != null)
                dataListener.onLocationUpdated(location);
        } else // If a data source has been set then handle location update
        {
            curTime = System.currentTimeMillis();
            // Example: the first fix after the initial one sees both timers at -1 and passes both
            // checks; a fix 3000 ms later is skipped; one 6000 ms after the last refresh updates
            // the listener but not the zones.
            long distTime = curTime - checkDistRefreshTime;
            long locTime = curTime - locRefreshTime;
            if (locTime > LOC_CHECK_TIME) // Refresh listener
            {
                if (dataListener != null)
                    dataListener.onLocationUpdated(location);
                locRefreshTime = curTime;
            }
            if (distTime > DIST_CHECK_TIME) // Check perimeter
            {
                // Zones are checked against the polygons loaded by earlier passes before alarm
                // possibly requests new ones.
                checkZonesDistance();
                alarm();
                checkDistRefreshTime = curTime;
            }
        }
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        String dataListener_caller_name = dataListener != null ? dataListener.getClass().getName() : "";
        bound = true;
        // The listener parked by onUnbind becomes active again, so results reach the rebinding
        // client.
        dataListener = dataListener_saved;
        dataListener_saved = null;

        // While a client is bound, the wake lock taken at unbind is not needed.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Removes the notification posted by the latest unbind, whose id is notificationId.
        notificationManager.cancel(notificationId);

        // A newly bound client gets the cached alerts and paths again on the next alarm pass.
        item_cache_requested = false;
        path_cache_requested = false;

        return geoBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        // onUnbind returns true, so a client binding again reaches this rather than onBind.
        onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        bound = false;
        // Callbacks made while unbound see a null dataListener and are dropped, and methods that
        // require a listener return early.
        dataListener_saved = dataListener;
        dataListener = null;

        if (wakeLock != null) {
            // A timed acquire: the lock releases itself after 1000 ms unless onBind or onDestroy
            // releases it first.
            wakeLock.acquire(1000);
        }

        // Each unbind posts a fresh notification id, so the ids posted are 1, 2, 3 and onBind
        // cancels only the current one.
        ++notificationId;
        notificationManager.notify(/*notification id*/notificationId, notification);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Handlers are torn down before the fields they use: the retry queue, then the cache,
        // receiver, tone generator, wake lock, notifications and finally location updates.
        retryHandler.removeCallbacksAndMessages(null);
        if (mDataCache != null) {
            mDataCache.dispose();
        }
        if (networkStateReceiver != null)
            unregisterReceiver(networkStateReceiver);

        toneGen1.release();
        toneGen1 = null;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        notificationManager.cancelAll();

        if (locationManager != null)
            disableMyLocation();
    }

    /**
     * Registers for GPS and network updates only, among the enabled providers, with minimum time
     * and distance 0, so every fix arrives and onLocationChanged does the throttling. A provider
     * whose request throws SecurityException is left unregistered.
     */
    private void enableMyLocation() {
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider)
                    || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                try {
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                } catch (SecurityException e) {
                }
            }
        }
        // The next fix is treated as a first fix and goes straight to the listener.
        current_set = false;
    }

    private void disableMyLocation() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
        isGPSEnabled = false;
    }

    /**
     * The router is asked again only while no auth token is set; with a token, a returning network
     * just reopens the web-service paths in alarm.
     */
    @Override
    public void networkAvailable() {
        iConnected = true;
        if (Utility.isNull(auth_token)) activate();
    }

    @Override
    public void networkUnavailable() {
        iConnected = false;
        // A response that arrives after this reports a lost connection, until the next request
        // clears the flag.
        iInterrupted = true;
    }

    /**
     * May return null when no cache file was found at start.
     */
    DataCache getDataCache() {
        return (mDataCache);
    }

    /**
     * The parameters list the groups address before the itinerary address, unlike the field order;
     * density is stored here too for polygon stroke widths.
     */
    void setServers(String auth_addr, String loc_addr, String groups_addr, String itinerary_addr, String auth, float density) {
        this.auth_server_addr = auth_addr;
        this.loc_server_addr = loc_addr;
        this.itinerary_server_addr = itinerary_addr;
        this.groups_server_addr = groups_addr;
        this.auth_token = auth;
        this.density = density;
    }

    void setGroupFilter(String data_layers, TreeMap<String, UserGroup> groups) {
        this.data_layers = data_layers;
        // New layers mean cached dynamic data must be read again, so the next alarm pass calls
        // find_item_dyn_cache. The cache gets the same group map.
        dynDataSent = false;
        favGroupsMap = groups;
        if (mDataCache != null) mDataCache.setFavGroups(favGroupsMap);
    }

    void setRadius(double radius) {
        RADIUS = radius;
        // Example: setRadius(0.05) gives RADIUS 0.05 and PERIMETERm 50,000.
        PERIMETERm = radius * 1000000;
    }

    void setWAIT_ITEM(long wait_item) {
        WAIT_ITEM = wait_item;
        // Example: a 300,000 ms item wait gives a 600,000 ms path wait.
        WAIT_PATH = WAIT_ITEM * 2;
    }

    void setPOI(GeoPoint poi) {
        poiLoc = poi;

        // Initialize item and path check
        item_cache_requested = false;
        path_cache_requested = false;
        long curTime = System.currentTimeMillis();
        // Backdates the timers so the alarm gates open soon. With WAIT_ITEM 300,000 and a call at
        // time T, find_item_time is T - 298,000, so an alarm pass after T + 2000 ms sees more than
        // 300,000 ms elapsed; paths open after T + 3000 ms.
        find_item_time = curTime - WAIT_ITEM + 2000;
        find_path_time = curTime - WAIT_PATH + 3000;
    }

    void setZoneNotification(boolean is_active) {
        notification_active = is_active;
    }

    private void createNotification() {
        // The channel id is the string "GeoLocator channel", which the Oreo builder below uses;
        // its user-visible name is the description text. High importance, red lights and the
        // vibration pattern apply to every notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "GeoLocator channel";
            String description = "GeoService notifications channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(name.toString(), description, importance);
            mChannel.setDescription(name.toString());
            mChannel.enableLights(true);
            mChannel.setLightColor(android.graphics.Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent notificationIntent;
        PendingIntent pendingIntent;

        // Create an Intent for the activity you want to start
        notificationIntent = new Intent(GEOLocator.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one when the notification is tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        // Create the PendingIntent
        pendingIntent = PendingIntent.getActivity(
                GEOLocator.this, Utility.REQUEST_CODE_GEOLOCATOR, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder nBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id passed here must match the one created above, or the notification is
            // not shown on Android O and later.
            nBuilder = new Notification.Builder(this, "GeoLocator channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("VectrumG")
                    .setContentText("Now running...")
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
        } else {
            //noinspection deprecation
            nBuilder = new Notification.Builder(this);
            //noinspection deprecation
            nBuilder.setSmallIcon(R.mipmap.ic_launcher);
            //noinspection deprecation
            nBuilder.setContentTitle("VectrumG");
            //noinspection deprecation
            nBuilder.setContentText("Now running...");
            //noinspection deprecation
            nBuilder.setContentIntent(pendingIntent);
            //noinspection deprecation
            nBuilder.setAutoCancel(true);
        }

        notification = nBuilder.build();

    }

    boolean isClientDataUpdateOn() {
        return updatingDataOn;
    }

    public void startDataUpdates(OnDataListener listener, GeoPoint poi_location) {
        // Dereferences the listener before anything else, so a null listener throws. Passing the
        // current listener again returns without resetting the timers or flags.
        String listener_caller_name = listener.getClass().getName();
        if (dataListener == listener) return; // no need to set it again
        dataListener = listener;
        // A null POI makes the fetches use the device's current position instead.
        poiLoc = poi_location;
        networkStateReceiver.addListener(this);
        serviceAvailable = true;
        updatingDataOn = true;
        dynDataSent = false;

        long curTime = System.currentTimeMillis();
        // Backdated as in setPOI, so alerts become due 2 s and paths 3 s after this call.
        find_item_time = curTime - WAIT_ITEM + 2000;
        find_path_time = curTime - WAIT_PATH + 3000;
    }

    /**
     * Clears the listener whatever argument is passed, and detaches from network callbacks.
     */
    public void stopDataUpdates(OnDataListener listener) {
        dataListener = null;
        networkStateReceiver.removeListener(this);
        updatingDataOn = false;
    }

    /**
     * Only the active listener can pause or resume; others are ignored.
     */
    public void pauseDataUpdates(OnDataListener listener) {
        if (dataListener != listener) return;
        updatingDataOn = false;
    }

    public void resumeDataUpdates(OnDataListener listener) {
        if (dataListener != listener) return;
        updatingDataOn = true;
        serviceAvailable = true;

        // Resuming makes alerts due 2 s and paths 3 s later, as in startDataUpdates.
        long curTime = System.currentTimeMillis();
        find_item_time = curTime - WAIT_ITEM + 2000;
        find_path_time = curTime - WAIT_PATH + 3000;
    }

    /**
     * Sorts the selected layers into four "group:layer#" lists: non-alert itemized layers, those
     * of them whose dynamic data the cache reports expired, alert layers, and polygon or path
     * layers. Each list then triggers a web or cache fetch, subject to its timer and to
     * connectivity.
     */
    private void alarm() {
        if (mDataCache == null) return;
        if (!updatingDataOn) return;

        long curTime = System.currentTimeMillis();

        String[] split;
        String[] dataSplit;
        String layer_name;
        String group_name;
        String group_layer_id = "";
        String group_layer_id_ondemand = "";
        String group_layer_id_ondemand_uselocal = "";
        String group_layer_id_alert = "";

        if (data_layers != null && !data_layers.isEmpty() && updatingDataOn) {
            // Each "@" entry must contain "#", and its group and layer must exist in favGroupsMap.
            // Example: "g1#L1@g2#L2" adds "g1:L1#" and then "g2:L2#" to the list matching each
            // layer's structure.
            split = data_layers.split("@");
            for (String s : split) {
                dataSplit = s.split("#");
                group_name = dataSplit[0];
                layer_name = dataSplit[1];
                JSONObject json_layer = favGroupsMap.get(group_name).getLayerByName(layer_name);
                String layer_structure = json_layer.optString("structure");
                if (layer_structure.equals("ItemizedLayer")) {
                    // An itemized layer flagged "isalert" joins the alert list only; the others
                    // join the dynamic list and may also join the expired list.
                    boolean isAlert = json_layer.optBoolean("isalert");
                    if (isAlert)
                        group_layer_id_alert = group_layer_id_alert + group_name + ":" + layer_name + "#";
                    else {
                        group_layer_id = group_layer_id + group_name + ":" + layer_name + "#";
                        // The expiry check runs at most once an hour. Since expiredUpdateTime
                        // starts at -1, the first pass always runs it.
                        if ((curTime - expiredUpdateTime) > DYNDATA_EXPIRED_CHECK_TIME) {
                            if (mDataCache.checkDyndataExpired(group_name, layer_name))
                                group_layer_id_ondemand = group_layer_id_ondemand + group_name + ":" + layer_name + "#";
                        }
                    }
                } else if (layer_structure.equals("PolygonLayer") || layer_structure.equals("PathLayer"))
                    group_layer_id_ondemand_uselocal = group_layer_id_ondemand_uselocal + group_name + ":" + layer_name + "#";
            }
        }

        // Updated after the loop, so every layer in this pass was judged by the same condition.
        if ((curTime - expiredUpdateTime) > DYNDATA_EXPIRED_CHECK_TIME)
            expiredUpdateTime = curTime;

        // Expired layers are refreshed from the itinerary server only when online with a token;
        // otherwise a toast says the update will come later. Setting dynDataSent first means this
        // pass does not re-read the cache; the refresh handler clears it when new rows arrive.
        if (!group_layer_id_ondemand.isEmpty()) {
            if (iConnected && Utility.isNotNull(auth_token)) {
                Context context = this.getApplicationContext();
                Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.dynexpired) + " " + context.getResources().getString(R.string.dyntryupdate), Toast.LENGTH_LONG).show();
                dynDataSent = true;
                update_item_dyn_ws(group_layer_id_ondemand);
            } else {
                Context context = this.getApplicationContext();
                Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.dynexpired) + " " + context.getResources().getString(R.string.dynupdatelater), Toast.LENGTH_LONG).show();
            }
        }

        if (!group_layer_id.isEmpty()) {
            // Until dynamic data has been delivered from the cache, each pass asks the cache again.
            // dynDataSent turns true only when the cache returns at least one row. The path and
            // alert checks below run either way.
            if (!dynDataSent) {
                find_item_dyn_cache(group_layer_id);
            } else
            if (dataListener != null)
                dataListener.onItemReceived(null, false, false, -1, false);
        }

        // Perimeter queries need a centre: either the POI or a known GPS position.
        if (poiLoc != null || (isGPSEnabled && located)) {
            if (serviceAvailable) {
                if (!group_layer_id_ondemand_uselocal.isEmpty()
                        && (curTime - find_path_time) > WAIT_PATH) {
                    find_path_time = curTime;

                    // Online with a token uses the web service; otherwise the cache lookup runs,
                    // which returns early once it has served its data.
                    if (iConnected && Utility.isNotNull(auth_token))
                        find_path_perim_ws(group_layer_id_ondemand_uselocal);
                    else
                        find_path_perim_cache(group_layer_id_ondemand_uselocal);
                }
                if (!group_layer_id_alert.isEmpty()
                        && (curTime - find_item_time) > WAIT_ITEM) {
                    find_item_time = curTime;

                    if (iConnected && Utility.isNotNull(auth_token))
                        find_item_perim_ws(group_layer_id_alert);
                    else
                        find_item_perim_cache(group_layer_id_alert);
                }
            }
        }

    }

    private void activate() {
        // The router is asked with a position: without a POI or a fix there is none to send yet.
        if (poiLoc == null && currentLoc == null) return;
        GeoPoint poi = poiLoc != null ? poiLoc : new GeoPoint(currentLoc.getLatitude(), currentLoc.getLongitude());

        AsyncHttpClient client;
        RequestParams params;
        params = new RequestParams();
        // The router request carries a fixed AUTH value, the position, an English locale and
        // TEST_MODE "false"; no token is sent.
        params.put("AUTH", "com.evdara.vectrum");
        params.put("LATITUDE", "" + poi.getLatitude());
        params.put("LONGITUDE", "" + poi.getLongitude());

        params.put("LOCALE", Locale.ENGLISH);
        String testMode = "false";
        params.put("TEST_MODE", testMode);

        // A new attempt clears the loss flag, so only a network loss during this request makes
        // onFailure show the lost-connection toast.
        iInterrupted = false;
        // The two arguments are the HTTP and HTTPS ports for this client.
        client = new AsyncHttpClient(8080, 9443);
        client.post(Utility.ROUTE_SERVER + Utility.ROUTE_SERVICE, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                String location = "";
                String response_str = "";
                boolean success = false;
                // Missing keys leave the defaults: STATUS false and an empty REASON, which gives
                // the generic retry toast.
                if (response.has("STATUS"))
                    success = response.optBoolean("STATUS");

                if (response.has("LOCATION"))
                    location = response.optString("LOCATION");

                if (response.has("REASON"))
                    response_str = response.optString("REASON");

                // Only addresses present in the reply are replaced. They are stored even with no
                // listener bound, but the listener hears of them only if it is set now.
                if (success) {
                    if (response.has("com.evdara.vectrum.AUTH_SERVER"))
                        auth_server_addr = response.optString("com.evdara.vectrum.AUTH_SERVER");
                    if (response.has("com.evdara.vectrum.LOC_SERVER"))
                        loc_server_addr = response.optString("com.evdara.vectrum.LOC_SERVER");
                    if (response.has("com.evdara.vectrum.ITINERARY_SERVER"))
                        itinerary_server_addr = response.optString("com.evdara.vectrum.ITINERARY_SERVER");
                    if (response.has("com.evdara.vectrum.GROUPS_SERVER"))
                        groups_server_addr = response.optString("com.evdara.vectrum.GROUPS_SERVER");

                    // send these urls to the client
                    if (dataListener != null) {
                        dataListener.onServersReceived(auth_server_addr, loc_server_addr, itinerary_server_addr, groups_server_addr);
                    }

                } else {
                    // REASON is matched by substring: "UNAUTHORIZED" gives the auth toast,
                    // "INVALID_ADDR" the bad-search toast, anything else the retry toast.
                    if (response_str.contains("UNAUTHORIZED")) {
                        Context context = GEOLocator.this.getApplicationContext();
                        Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.auth_required_message), Toast.LENGTH_LONG).show();
                    } else if (response_str.contains("INVALID_ADDR")) {
                        Context context = GEOLocator.this.getApplicationContext();
                        Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.badsearch), Toast.LENGTH_LONG).show();
                    } else {
                        Context context = GEOLocator.this.getApplicationContext();
                        Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (iInterrupted) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
                } else {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
                }
                // A failed router call is retried every 5 s with no limit, one retry pending at a
                // time, until destroy. A reply with STATUS false is not retried.
                retryHandler.removeCallbacksAndMessages(null);
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activate();
                    }
                }, 5000);
            }
        });
    }

    /**
     * Serves alert points within RADIUS of the POI or current position from the cache, once, until
     * item_cache_requested is cleared. The caller must make sure poiLoc or currentLoc is set.
     */
    void find_item_perim_cache(final String group_layer_id) {
        if (mDataCache == null || group_layer_id.isEmpty()) return;
        if (item_cache_requested) return;
        // onDataRequested is always followed here by onItemReceived, possibly with null points.
        if (dataListener != null) dataListener.onDataRequested(false);
        GeoPoint poi = poiLoc != null ? poiLoc : new GeoPoint(currentLoc.getLatitude(), currentLoc.getLongitude());
        jPoints = null;

        //Retrieve list of alerts from local datastore
        jPoints = mDataCache.getAlerts(poi.getLatitude(), poi.getLongitude(), RADIUS, group_layer_id);
        if (jPoints != null) {
            int length = jPoints.length();
        }
        if (dataListener != null)
            dataListener.onItemReceived(jPoints, false, true, -1, false);
        // Blocks further cache reads until a bind, new POI, new start or web-service response
        // clears the flag.
        item_cache_requested = true;
        serviceAvailable = true;
    }

    /**
     * Posts an alert query for the given layers around the POI or current position, within RADIUS,
     * and passes the reply's ADDRESS array to the listener; nothing is stored in the cache. Every
     * outcome ends in an onItemReceived call matching the earlier onDataRequested.
     */
    void find_item_perim_ws(final String group_layer_id) {
        if (mDataCache == null || group_layer_id.isEmpty()) return;
        if (dataListener != null) dataListener.onDataRequested(false);
        GeoPoint poi = poiLoc != null ? poiLoc : new GeoPoint(currentLoc.getLatitude(), currentLoc.getLongitude());

        AsyncHttpClient client;
        RequestParams params;
        params = new RequestParams();
        params.put("AUTH", "com.evdara.vectrum");
        // The token and auth server address travel with each data request.
        params.put("AUTH_TOKEN", auth_token);
        params.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);

        params.put("LATITUDE", "" + poi.getLatitude());
        params.put("LONGITUDE", "" + poi.getLongitude());
        params.put("PERIMETER", "" + RADIUS);
        String currentLanguageCode = Locale.getDefault().getLanguage(); // i.e., en, it etc.
        params.put("LOCALE", currentLanguageCode);

        // The "group:layer#" list built by alarm selects the alert layers.
        params.put("ALERTORIGIN", group_layer_id);

        serviceAvailable = true;

        iInterrupted = false;
        jPoints = null;
        client = new AsyncHttpClient(8080, 9443);
        client.post(loc_server_addr + "/VectrumG_Loc/getalerts", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                // Any reply reopens find_item_perim_cache, so a later offline pass can serve
                // alerts from the cache again.
                item_cache_requested = false;
                if (iInterrupted) {
                    if (dataListener != null)
                        dataListener.onItemReceived(null, true, true, -1, false);
                    serviceAvailable = true;
                    return;
                }

                boolean success = false;
                long dataTimestamp = -1;
                boolean dataFound = false;
                String response_str = "";
                String location = "";

                if (response.has("SERVER_TIME"))
                    dataTimestamp = response.optLong("SERVER_TIME");

                if (response.has("STATUS"))
                    success = response.optBoolean("STATUS");

                if (response.has("FOUND"))
                    dataFound = response.optBoolean("FOUND");

                if (response.has("REASON"))
                    response_str = response.optString("REASON");

                if (response.has("LOCATION"))
                    location = response.optString("LOCATION");

                // Read before STATUS is checked, but delivered only on the success path. Without
                // ADDRESS, jPoints stays null from the reset before the post.
                if (response.has("ADDRESS"))
                    jPoints = response.optJSONArray("ADDRESS");

                // The checks run in order: STATUS false, then not found with INVALID_ADDR, then
                // delivery. A reply that is not found without INVALID_ADDR still reaches the
                // delivery step.
                if (!success) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.auth_required_message), Toast.LENGTH_LONG).show();
                    if (dataListener != null)
                        dataListener.onItemReceived(null, true, true, dataTimestamp, false);
                    serviceAvailable = true;
                    return;
                }
                if (!dataFound && response_str.contains("INVALID_ADDR")) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.badsearch), Toast.LENGTH_LONG).show();
                    if (dataListener != null)
                        dataListener.onItemReceived(null, true, true, dataTimestamp, false);
                    serviceAvailable = true;
                    return;
                }

                if (dataListener != null)
                    dataListener.onItemReceived(jPoints, true, true, dataTimestamp, false);
                serviceAvailable = true;
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                item_cache_requested = false;
                serviceAvailable = true;
                if (iInterrupted) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
                } else {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
                }

                if (dataListener != null)
                    dataListener.onItemReceived(null, true, true, -1, false);
            }
        });
    }

    /**
     * Fetches alert points inside a bounding box and stores them in the cache as non-dynamic data;
     * the listener gets only the timestamp with null points. Input layers use the
     * "group#layer@group#layer" form.
     */
    void find_item_bb_ws(BoundingBox bb, String group_layer_id) {

        if (mDataCache == null) return;
        if (group_layer_id == null || group_layer_id.isEmpty()) return;
        if (bb == null) return;

        String[] split;
        String[] dataSplit;
        String group_name;
        String layer_name;
        String group_layer_id_query = "";

        // Example: "g1#L1@g2#L2" becomes "g1:L1#g2:L2#". Every entry needs a "#".
        split = group_layer_id.split("@");
        for (String s : split) {
            dataSplit = s.split("#");
            group_name = dataSplit[0];
            layer_name = dataSplit[1];
            group_layer_id_query = group_layer_id_query + group_name + ":" + layer_name + "#";
        }

        double min_lon = bb.getMinLongitude();
        double max_lat = bb.getMaxLatitude();
        double max_lon = bb.getMaxLongitude();
        double min_lat = bb.getMinLatitude();

        // Sent as "minLon#maxLat#maxLon#minLat", i.e. the west, north, east and south edges.
        String bbox = "" + min_lon + '#' + max_lat + '#' + max_lon + '#' + min_lat;
        AsyncHttpClient client;
        RequestParams params;

        params = new RequestParams();

        params.put("AUTH", "com.evdara.vectrum");
        params.put("AUTH_TOKEN", auth_token);
        params.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
        params.put("DEGBBOX", bbox);
        String currentLanguageCode = Locale.getDefault().getLanguage(); // i.e., en, it etc.
        params.put("LOCALE", currentLanguageCode);

        params.put("ALERTORIGIN", group_layer_id_query);

        iInterrupted = false;
        jPoints = null;
        client = new AsyncHttpClient(8080, 9443);
        client.post(loc_server_addr + "/VectrumG_Loc/getalertsbb", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {

                // An interrupted, unbound or cache-less state drops the reply silently.
                if (iInterrupted) return;
                if (dataListener == null) return;
                if (mDataCache == null) return;

                boolean success = false;
                long dataTimestamp = -1;
                boolean dataFound = false;
                String response_str = "";
                String location = "";

                if (response.has("SERVER_TIME"))
                    dataTimestamp = response.optLong("SERVER_TIME");

                if (response.has("STATUS"))
                    success = response.optBoolean("STATUS");

                if (response.has("FOUND"))
                    dataFound = response.optBoolean("FOUND");

                if (response.has("REASON"))
                    response_str = response.optString("REASON");

                if (response.has("LOCATION"))
                    location = response.optString("LOCATION");

                boolean hasAddress = response.has("ADDRESS");
                // STATUS false returns silently here, unlike the perimeter query.
                if (!success) {
                    return;
                }

                if (!dataFound && response_str.contains("INVALID_ADDR")) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.badsearch), Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasAddress) {
                    // We got the data
                    jPoints = response.optJSONArray("ADDRESS");
                    // false marks the rows as non-dynamic in the cache; SERVER_TIME, or -1, goes
                    // with them.
                    mDataCache.storeData(jPoints, false, dataTimestamp);
                    if (dataListener != null) dataListener.onItemReceived(null, true, true, dataTimestamp, false);
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (iInterrupted) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
                } else {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reads cached dynamic data for the layers and sends it to the listener. Only a non-empty
     * result sets dynDataSent, so an empty cache is asked again on the next alarm pass, and no
     * onItemReceived follows that onDataRequested.
     */
    void find_item_dyn_cache(final String group_layer_id) {
        if (dataListener == null) return;
        if (mDataCache == null) return;
        if (group_layer_id.isEmpty()) return;

        dataListener.onDataRequested(false);
        serviceAvailable = true;

        //Retrieve dynamic data from local datastore
        JSONArray jCachedDynPoints = mDataCache.getDynData(group_layer_id);
        if ((jCachedDynPoints != null) && (jCachedDynPoints.length() > 0)) {
            dataListener.onItemReceived(jCachedDynPoints, false, false, -1, true);
            dynDataSent = true;
        }
    }

    /**
     * Fetches dynamic data inside a bounding box from the itinerary server and stores it in the
     * cache as dynamic. An empty itinerary address stops with a toast before any other check.
     */
    void find_item_dyn_bb_ws(BoundingBox bb, String group_layer_id) {
        if (dataListener == null) return;
        if (mDataCache == null) return;
        if (itinerary_server_addr == null || itinerary_server_addr.isEmpty()) {
            Context context;
            context = this.getApplicationContext();
            Toast.makeText(this.getApplicationContext(), context.getResources().getString(R.string.itinerary_service_unavailable), Toast.LENGTH_LONG).show();
            return;
        }
        if (group_layer_id == null || group_layer_id.isEmpty()) return;
        if (bb == null) return;

        String group_name;
        String layer_name;
        String group_layer_id_query = "";

        String[] split;
        String[] dataSplit;
        split = group_layer_id.split("@");
        for (String s : split) {
            dataSplit = s.split("#");
            group_name = dataSplit[0];
            layer_name = dataSplit[1];
            group_layer_id_query = group_layer_id_query + group_name + ":" + layer_name + "#";
        }

        double min_lon = bb.getMinLongitude();
        double max_lat = bb.getMaxLatitude();
        double max_lon = bb.getMaxLongitude();
        double min_lat = bb.getMinLatitude();

        // Same west, north, east, south order as find_item_bb_ws.
        String bbox = "" + min_lon + '#' + max_lat + '#' + max_lon + '#' + min_lat;
        AsyncHttpClient client;
        RequestParams params;

        params = new RequestParams();

        params.put("AUTH", "com.evdara.vectrum");
        params.put("AUTH_TOKEN", auth_token);
        params.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
        params.put("DEGBBOX", bbox);
        params.put("ALERTORIGIN", group_layer_id_query);
        iInterrupted = false;
        jPoints = null;
        client = new AsyncHttpClient(8080, 9443);
        // A 30 s timeout, longer than the library default, for the itinerary service.
        client.setTimeout(30000);
        client.post(itinerary_server_addr + "/VectrumG_Dyn/getdyndatabb", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {

                if (iInterrupted) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
                    return;
                }

                if (dataListener == null) return;
                if (mDataCache == null) return;

                boolean success = false;
                long dataTimestamp = -1;
                boolean dataFound = false;
                String response_str = "";
                String location = "";

                if (response.has("SERVER_TIME"))
                    dataTimestamp = response.optLong("SERVER_TIME");

                if (response.has("STATUS"))
                    success = response.optBoolean("STATUS");

                if (response.has("FOUND"))
                    dataFound = response.optBoolean("FOUND");

                if (response.has("REASON"))
                    response_str = response.optString("REASON");

                if (response.has("LOCATION"))
                    location = response.optString("LOCATION");

                boolean hasAddress = response.has("ADDRESS");

                if (!success) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.auth_required_message), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!dataFound && response_str.contains("INVALID_ADDR")) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.badsearch), Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasAddress) {
                    // We got the data
                    jPoints = response.optJSONArray("ADDRESS");
                    if (mDataCache != null) {
                        // true marks the rows as dynamic. Clearing dynDataSent afterwards makes
                        // the next alarm pass read them from the cache and deliver them.
                        mDataCache.storeData(jPoints, true, dataTimestamp);
                    }
                    if (dataListener != null) dataListener.onItemReceived(null, true, false, dataTimestamp, true);
                    dynDataSent = false;
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (iInterrupted) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
                } else {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Asks the itinerary server for fresh values of the cached dynamic rows of the expired layers,
     * identified by the ids the cache lists, and stores the reply. dynDataSent ends false on most
     * outcomes, so the next alarm pass re-reads the cache.
     */
    void update_item_dyn_ws(String group_layer_id) {
        if (dataListener == null) return;
        if (mDataCache == null) return;
        if (itinerary_server_addr == null || itinerary_server_addr.isEmpty()) {
            Context context;
            context = this.getApplicationContext();
            Toast.makeText(this.getApplicationContext(), context.getResources().getString(R.string.itinerary_service_unavailable), Toast.LENGTH_LONG).show();
            return;
        }
        // getIdList must return an array. With no ids nothing is sent, and dynDataSent stays true
        // as alarm set it.
        JSONArray jReqIDs = mDataCache.getIdList(group_layer_id);
        if (jReqIDs.length() == 0) return;

        AsyncHttpClient client;
        RequestParams params;
        params = new RequestParams();
        params.put("AUTH", "com.evdara.vectrum");
        params.put("AUTH_TOKEN", auth_token);
        params.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
        // The id list is sent as its JSON text.
        params.put("PRIMARYKEYS", jReqIDs.toString());

        iInterrupted = false;
        jPoints = null;
        client = new AsyncHttpClient(8080, 9443);
        client.setTimeout(30000);
        client.post(itinerary_server_addr + "/VectrumG_Dyn/updatedyndata", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {

                // An interrupted reply ends the waiting state for the listener and reopens cache
                // reads.
                if (iInterrupted) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
                    if (dataListener != null) dataListener.onItemReceived(null, true, false, -1, true);
                    dynDataSent = false;
                    return;
                }

                if (dataListener == null) return;
                if (mDataCache == null) return;

                boolean success = false;
                long dataTimestamp = -1;
                boolean dataFound = false;
                String response_str = "";
                String location = "";

                if (response.has("SERVER_TIME"))
                    dataTimestamp = response.optLong("SERVER_TIME");

                if (response.has("STATUS"))
                    success = response.optBoolean("STATUS");

                if (response.has("FOUND"))
                    dataFound = response.optBoolean("FOUND");

                if (response.has("REASON"))
                    response_str = response.optString("REASON");

                if (response.has("LOCATION"))
                    location = response.optString("LOCATION");

                boolean hasAddress = response.has("ADDRESS");

                // STATUS false sets dynDataSent true, so alarm stops re-reading the cache and
                // sends null notifications until something resets it.
                if (!success) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.auth_required_message), Toast.LENGTH_LONG).show();
                    if (dataListener != null) dataListener.onItemReceived(null, true, false, -1, true);
                    dynDataSent = true;
                    return;
                }

                if (!dataFound && response_str.contains("INVALID_ADDR")) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.badsearch), Toast.LENGTH_LONG).show();
                    if (dataListener != null) dataListener.onItemReceived(null, true, false, -1, true);
                    dynDataSent = false;
                    return;
                }

                // New rows go to the cache without a listener call. dynDataSent is cleared only
                // when the array is non-empty, so an empty ADDRESS leaves it as alarm set it; the
                // next alarm pass then delivers the rows from the cache.
                if (hasAddress) {
                    // We got the data
                    jPoints = response.optJSONArray("ADDRESS");
                    if (mDataCache != null)
                        mDataCache.storeData(jPoints, true, dataTimestamp);
                    if ((jPoints != null) && (jPoints.length() > 0))
                        dynDataSent = false;
                } else {
                    if (dataListener != null) dataListener.onItemReceived(null, true, false, -1, true);
                    dynDataSent = false;
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (iInterrupted) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
                } else {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
                }
                // A transport failure reopens cache reads, like the interrupted case.
                if (dataListener != null) dataListener.onItemReceived(null, true, false, -1, true);
                dynDataSent = false;
            }
        });
    }

    /**
     * Fetches zones and paths within PERIMETERm of the POI or current position from the groups
     * server, rebuilds dataZones and dataPaths, saves each entry to the cache and sends copies to
     * the listener. Each outcome after onDataRequested ends in onPathReceived.
     */
    void find_path_perim_ws(final String group_layer_id) {
        if (mDataCache == null || group_layer_id.isEmpty()) return;
        // Cleared before the listener check, so even an early return lets the cache path serve
        // again.
        path_cache_requested = false;
        serviceAvailable = true;
        if (dataListener == null) return; // This could happen if no bound client is set
        dataListener.onDataRequested(false);
        GeoPoint poi = poiLoc != null ? poiLoc : new GeoPoint(currentLoc.getLatitude(), currentLoc.getLongitude());

        AsyncHttpClient client;
        RequestParams params;
        params = new RequestParams();
        params.put("AUTH", "com.evdara.vectrum");
        params.put("AUTH_TOKEN", auth_token);
        params.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
        params.put("LATITUDE", "" + poi.getLatitude());
        params.put("LONGITUDE", "" + poi.getLongitude());
        // PERIMETERm here, while the alert query sends RADIUS.
        params.put("PERIMETER", "" + PERIMETERm);
        params.put("PATHORIGIN", group_layer_id);

        iInterrupted = false;

        // Ports 80 and 443 with a 60 s timeout, unlike the 8080 and 9443 clients used for the
        // other servers.
        client = new AsyncHttpClient(80, 443);
        client.setTimeout(60000);
        client.post(groups_server_addr + "/vgroups/smart/getpaths", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                path_cache_requested = false;
                if (iInterrupted) {
                    if (dataListener != null)
                        dataListener.onPathReceived(null, null, true, -1, false);
                    serviceAvailable = true;
                    return;
                }

                boolean success = false;
                long dataTimestamp = -1;
                boolean dataFound = false;
                String response_str = "";

                JSONArray jArray = null;

                if (response.has("SERVER_TIME"))
                    dataTimestamp = response.optLong("SERVER_TIME");

                if (response.has("STATUS"))
                    success = response.optBoolean("STATUS");

                if (response.has("FOUND"))
                    dataFound = response.optBoolean("FOUND");

                if (response.has("REASON"))
                    response_str = response.optString("REASON");

                if (response.has("PATHS"))
                    jArray = response.optJSONArray("PATHS");

                if (!success) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.auth_required_message), Toast.LENGTH_LONG).show();
                    if (dataListener != null)
                        dataListener.onPathReceived(null, null, true, dataTimestamp, false);
                    serviceAvailable = true;
                    return;
                }

                // A reply that is not found keeps the zones and paths from the previous fetch,
                // since the maps are cleared only after this check.
                if (!dataFound) {
                    if (response_str.contains("INVALID_ADDR")) {
                        Context context = GEOLocator.this.getApplicationContext();
                        Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.badsearch), Toast.LENGTH_LONG).show();
                    }
                    if (dataListener != null)
                        dataListener.onPathReceived(null, null, true, dataTimestamp, false);
                    serviceAvailable = true;
                    return;
                }

                // Each lock is taken briefly for its clear, so checkZonesDistance may run between
                // the clear and the rebuild and see empty maps.
                synchronized (dataZones) {
                    dataZones.clear();
                }
                synchronized (dataPaths) {
                    dataPaths.clear();
                }

                String zid;
                String group_name;
                String layer_name;
                long id;
                String pname;
                String pdesc;
                String pref;
                int status;
                int kind;
                boolean polygon;
                String cc;
                String country;
                String location;
                String pcenter;
                double area;
                double plength;
                long created;
                String createdby;
                long modified;
                int ttl;
                String locale;
                String comment;

                String coord;

                String[] coord_split;
                String[] coord_split2;

                // When FOUND is true, PATHS must be present, or jArray is null here.
                for (int ij = 0; ij < jArray.length(); ++ij) {
                    JSONObject jPathInfo = jArray.optJSONObject(ij);

                    id = jPathInfo.optLong("id");
                    group_name = jPathInfo.optString("groupname");
                    layer_name = jPathInfo.optString("layername");
                    pname = jPathInfo.optString("pname");
                    pdesc = jPathInfo.optString("pdesc");
                    pref = jPathInfo.optString("pref");
                    status = jPathInfo.optInt("status", 0);
                    kind = jPathInfo.optInt("kind", 0);
                    polygon = jPathInfo.optBoolean("polygon");
                    cc = jPathInfo.optString("cc");
                    country = jPathInfo.optString("country");
                    location = jPathInfo.optString("location");
                    pcenter = jPathInfo.optString("pcenter");
                    area = jPathInfo.optDouble("area");
                    plength = jPathInfo.optDouble("plength");
                    created = jPathInfo.optLong("created");
                    createdby = jPathInfo.optString("createdby");
                    modified = jPathInfo.optLong("modified");
                    ttl = jPathInfo.optInt("ttl");
                    locale = jPathInfo.optString("locale");
                    comment = jPathInfo.optString("comment", "");

                    coord = jPathInfo.optString("coord", "");

                    // Entries without coordinates are skipped and not cached.
                    if (coord.isEmpty()) continue;

                    coord_split = coord.split(" ");
                    if (coord_split.length == 0) continue;
                    String[] pcenterSplit;
                    double polyGravityLatitude;
                    double polyGravityLongitude;

                    // pcenter must be "lat#lon"; its two numbers become the centre stored on
                    // polygons.
                    pcenterSplit = pcenter.split("#");
                    polyGravityLatitude = Double.parseDouble(pcenterSplit[0]);
                    polyGravityLongitude = Double.parseDouble(pcenterSplit[1]);

                    zid = group_name + "#" + layer_name;
                    List<GeoPoint> cpList = new ArrayList<>();
                    // Pairs are space separated, with comma or underscore between the two numbers;
                    // the first becomes the latitude. Example: "45.1,9.2 45.3,9.4" gives GeoPoints
                    // (45.1, 9.2) and (45.3, 9.4).
                    for (String s : coord_split) {
                        coord_split2 = s.replace(",", "_").split("_");
                        double x = Double.parseDouble(coord_split2[0]);
                        double y = Double.parseDouble(coord_split2[1]);
                        cpList.add(new GeoPoint(x, y));
                    }
                    try {
                        // Polygons need their group in favGroupsMap and a layer with at least one
                        // "paths" entry, whose "layerpath_color" sets the drawing colour.
                        if (polygon) {
                            UserGroup group = favGroupsMap.get(group_name);
                            JSONObject jLayer = group.getLayerByName(layer_name);
                            String group_layer_desc = jLayer.optString("desc");
                            JSONArray jPaths = jLayer.optJSONArray("paths");
                            String group_layer_color = ((JSONObject) jPaths.get(0)).optString("layerpath_color");
                            // The attributes attached to the polygon lose "coord", get the layer
                            // description, colour and centre, and have "polygon" re-added;
                            // checkZonesDistance reads "pname", "status", "kind" and the centre
                            // keys from them.
                            jPathInfo.remove("polygon");
                            jPathInfo.remove("coord");
                            jPathInfo.put("layerdesc", group_layer_desc);
                            jPathInfo.put("polygon", polygon);
                            jPathInfo.put("color", group_layer_color);
                            jPathInfo.put("poly_grav_gp_lat", polyGravityLatitude);
                            jPathInfo.put("poly_grav_gp_lon", polyGravityLongitude);
                            // Stroke and fill share the layer colour faded by 0.7, with fill alpha
                            // 0.7; the stroke width is 2 * density.
                            int strokeColor = Color.fade(Color.parseColor(group_layer_color), 0.7f);
                            int fillColor = strokeColor;
                            float strokeWidth = 2 * density;
                            float fillAlpha = 0.7f;
                            Style style = Style.builder()
                                    .strokeWidth(strokeWidth)
                                    .strokeColor(strokeColor)
                                    .fillColor(fillColor)
                                    .fillAlpha(fillAlpha)
                                    .build();
                            PolygonDrawable polygonDrawable = new PolygonDrawable(cpList, style);
                            polygonDrawable.getGeometry().setUserData(jPathInfo);
                            // Polygons of one "group#layer" accumulate in one list, in reply
                            // order.
                            synchronized (dataZones) {
                                if (dataZones.containsKey(zid)) {
                                    List<PolygonDrawable> aList = dataZones.get(zid);
                                    aList.add(polygonDrawable);
                                } else {
                                    List<PolygonDrawable> plist = new ArrayList<>();
                                    plist.add(polygonDrawable);
                                    dataZones.put(zid, plist);
                                }
                            }
                        } else {
                            synchronized (dataPaths) {
                                dataPaths.put(zid + '#' + ij, cpList); // keyed by zone id and path index
                            }
                        }

                        // Save in cache
                        if (mDataCache != null) {
                            // Shifts created by the difference between the device clock and
                            // SERVER_TIME. Example: SERVER_TIME 1,000,000 and device time
                            // 1,000,500 add 500 to created. With no SERVER_TIME, dataTimestamp is
                            // -1 and the whole device time is added.
                            long time_lapse = System.currentTimeMillis() - dataTimestamp;
                            created += time_lapse;
                            mDataCache.savePathData(id, group_name, layer_name, pname, pdesc, pref, status, kind, polygon,
                                    cc, country, location, pcenter, area, plength, created, createdby, modified, ttl, locale, comment, coord, zid);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // TreeMap.clone is shallow: the listener gets its own maps, but the lists and
                // drawables inside are shared with this service.
                if (dataListener != null)
                    dataListener.onPathReceived((TreeMap) dataZones.clone(), (TreeMap) dataPaths.clone(), true, dataTimestamp, false);
                serviceAvailable = true;
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                path_cache_requested = false;
                serviceAvailable = true;
                if (iInterrupted) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
                } else {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
                }
                if (dataListener != null)
                    dataListener.onPathReceived(null, null, true, -1, false);
            }
        });
    }

    /**
     * Rebuilds dataZones and dataPaths from cached path rows for the layers, keeping polygons
     * whose centre lies within PERIMETERm of the POI or current position; lines are not filtered
     * by distance. It serves once until path_cache_requested is cleared.
     */
    void find_path_perim_cache(final String group_layer_id) {
        if (mDataCache == null) return;
        if (group_layer_id.isEmpty()) return;
        if (path_cache_requested) return;
        // Unlike the alert cache lookup, it checks for a position itself before computing the
        // centre.
        if (poiLoc == null && currentLoc == null) return;
        if (dataListener == null) return;
        GeoPoint poi = poiLoc != null ? poiLoc : new GeoPoint(currentLoc.getLatitude(), currentLoc.getLongitude());

        dataListener.onDataRequested(false);
        JSONArray jPathData = mDataCache.getPaths(group_layer_id);

        // An empty result returns before setting path_cache_requested, so the next alarm pass asks
        // the cache again; the previous maps stay in place.
        if (jPathData == null || jPathData.length() <= 0) {
            if (dataListener != null)
                dataListener.onPathReceived(null, null, true, -1, false);
            return;
        }

        synchronized (dataZones) {
            dataZones.clear();
        }
        synchronized (dataPaths) {
            dataPaths.clear();
        }

        String zid;
        String group_name;
        String layer_name;
        String pcenter;

        String coord;

        String[] split;
        String[] coord_split;
        String[] coord_split2;

        boolean isPolygon;
        int polygonValue;
        double polyGravityLatitude;
        double polyGravityLongitude;
        double perim;

        for (int ij = 0; ij < jPathData.length(); ++ij) {
            JSONObject jPathInfo = jPathData.optJSONObject(ij);

            long id = jPathInfo.optLong("id");
            group_name = jPathInfo.optString("groupname");
            layer_name = jPathInfo.optString("layername");
            String pname = jPathInfo.optString("pname");
            String pdesc = jPathInfo.optString("pdesc");
            String pref = jPathInfo.optString("pref");
            int status = jPathInfo.optInt("status", 0);
            int kind = jPathInfo.optInt("kind");
            polygonValue = jPathInfo.optInt("polygon");
            String cc = jPathInfo.optString("cc");
            String country = jPathInfo.optString("country");
            String location = jPathInfo.optString("location");
            pcenter = jPathInfo.optString("pcenter");
            double area = jPathInfo.optDouble("area");
            double plength = jPathInfo.optDouble("plength");
            long created = jPathInfo.optLong("created");
            String createdby = jPathInfo.optString("createdby");
            long modified = jPathInfo.optLong("modified");
            int ttl = jPathInfo.optInt("ttl");
            String locale = jPathInfo.optString("locale");
            String comment = jPathInfo.optString("comment", "");

            String pkey = jPathInfo.optString("pkey");
            coord = jPathInfo.optString("coord", "");

            if (coord.isEmpty()) continue;

            coord_split = coord.split(" ");
            if (coord_split.length == 0) continue;

            // The cache stores the polygon flag as an integer, 1 meaning polygon; the attributes
            // get it back as a boolean.
            isPolygon = (polygonValue == 1);
            split = pcenter.split("#");
            polyGravityLatitude = Double.parseDouble(split[0]);
            polyGravityLongitude = Double.parseDouble(split[1]);
            if (isPolygon) {
                // Example: with PERIMETERm 30,000, a polygon whose centre lies a
                // MyMath.mercDistance of 31,000 from the POI is dropped.
                perim = MyMath.mercDistance(new GeoPoint(polyGravityLatitude, polyGravityLongitude), poi);
                if (perim > PERIMETERm)
                    continue;
            }

            zid = group_name + "#" + layer_name;
            List<GeoPoint> cpList = new ArrayList<>();
            for (String s : coord_split) {
                coord_split2 = s.replace(",", "_").split("_");
                double x = Double.parseDouble(coord_split2[0]);
                double y = Double.parseDouble(coord_split2[1]);
                cpList.add(new GeoPoint(x, y));
            }
            try {
                if (isPolygon) {
                    UserGroup group = favGroupsMap.get(group_name);

                    JSONObject jLayer = group.getLayerByName(layer_name);
                    String group_layer_desc = jLayer.optString("desc");
                    JSONArray jPaths = jLayer.optJSONArray("paths");
                    String group_layer_color = ((JSONObject) jPaths.get(0)).optString("layerpath_color");
                    jPathInfo.remove("polygon");
                    jPathInfo.remove("coord");
                    jPathInfo.put("layerdesc", group_layer_desc);
                    jPathInfo.put("polygon", isPolygon);
                    jPathInfo.put("color", group_layer_color);
                    jPathInfo.put("poly_grav_gp_lat", polyGravityLatitude);
                    jPathInfo.put("poly_grav_gp_lon", polyGravityLongitude);
                    int strokeColor = Color.fade(Color.parseColor(group_layer_color), 0.7f);
                    int fillColor = strokeColor;
                    float strokeWidth = 2 * density;
                    float fillAlpha = 0.7f;
                    Style style = Style.builder()
                            .strokeWidth(strokeWidth)
                            .strokeColor(strokeColor)
                            .fillColor(fillColor)
                            .fillAlpha(fillAlpha)
                            .build();
                    PolygonDrawable polygonDrawable = new PolygonDrawable(cpList, style);
                    polygonDrawable.getGeometry().setUserData(jPathInfo);
                    synchronized (dataZones) {
                        if (dataZones.containsKey(zid)) {
                            List<PolygonDrawable> aList = dataZones.get(zid);
                            aList.add(polygonDrawable);
                        } else {
                            List<PolygonDrawable> plist = new ArrayList<>();
                            plist.add(polygonDrawable);
                            dataZones.put(zid, plist);
                        }
                    }
                } else {
                    synchronized (dataPaths) {
                        // Keyed by zone id and entry index, as in find_path_perim_ws, so several
                        // lines of one layer are kept side by side.
                        dataPaths.put(zid + '#' + ij, cpList);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Cache results are sent with staticLocationData false and timestamp -1.
        if (dataListener != null)
            dataListener.onPathReceived((TreeMap) dataZones.clone(), (TreeMap) dataPaths.clone(), false, -1, false);
        path_cache_requested = true;
        serviceAvailable = true;
    }

    /**
     * Fetches zones and paths inside a bounding box from the groups server, rebuilds dataZones and
     * dataPaths and saves each entry to the cache, as find_path_perim_ws does for a perimeter. It
     * leaves path_cache_requested alone.
     */
    void find_path_BB_ws(BoundingBox bb, String group_layer_id) {
        if (mDataCache == null) return;
        if (group_layer_id.isEmpty()) return;
        if (bb == null) return;
        if (dataListener == null) return; // This could happen if no bound client is set

        AsyncHttpClient client;
        RequestParams params;

        double min_lon = bb.getMinLongitude();
        double max_lat = bb.getMaxLatitude();
        double max_lon = bb.getMaxLongitude();
        double min_lat = bb.getMinLatitude();

        // Sent as "minLon#minLat#maxLon#maxLat", i.e. the west, south, east and north edges.
        String bbox = "" + min_lon + '#' + min_lat + '#' + max_lon + '#' + max_lat;

        params = new RequestParams();
        params.put("AUTH", "com.evdara.vectrum");
        params.put("AUTH_TOKEN", auth_token);
        params.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
        params.put("DEGBBOX", bbox);
        params.put("PATHORIGIN", group_layer_id);

        iInterrupted = false;

        client = new AsyncHttpClient(80, 443);
        client.setTimeout(60000);
        client.post(groups_server_addr + "/vgroups/smart/getpathsbb", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                if (iInterrupted) {
                    if (dataListener != null)
                        dataListener.onPathReceived(null, null, true, -1, false);
                    return;
                }

                boolean success = false;
                long dataTimestamp = -1;
                boolean dataFound = false;
                String response_str = "";

                JSONArray jArray = null;

                if (response.has("SERVER_TIME"))
                    dataTimestamp = response.optLong("SERVER_TIME");

                if (response.has("STATUS"))
                    success = response.optBoolean("STATUS");

                if (response.has("FOUND"))
                    dataFound = response.optBoolean("FOUND");

                if (response.has("REASON"))
                    response_str = response.optString("REASON");

                if (response.has("PATHS"))
                    jArray = response.optJSONArray("PATHS");

                if (!success) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.auth_required_message), Toast.LENGTH_LONG).show();
                    if (dataListener != null)
                        dataListener.onPathReceived(null, null, true, dataTimestamp, false);
                    return;
                }

                if (!dataFound) {
                    if (response_str.contains("INVALID_ADDR")) {
                        Context context = GEOLocator.this.getApplicationContext();
                        Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.badsearch), Toast.LENGTH_LONG).show();
                    }
                    if (dataListener != null)
                        dataListener.onPathReceived(null, null, true, dataTimestamp, false);
                    return;
                }

                // As in find_path_perim_ws, the maps are replaced only when the reply has data.
                synchronized (dataZones) {
                    dataZones.clear();
                }
                synchronized (dataPaths) {
                    dataPaths.clear();
                }

                String zid;
                String group_name;
                String layer_name;
                long id;
                String pname;
                String pdesc;
                String pref;
                int status;
                int kind;
                boolean polygon;
                String cc;
                String country;
                String location;
                String pcenter;
                double area;
                double plength;
                long created;
                String createdby;
                long modified;
                int ttl;
                String locale;
                String comment;

                String coord;

                String[] split;
                String[] coord_split;
                String[] coord_split2;

                for (int ij = 0; ij < jArray.length(); ++ij) {
                    JSONObject jPathInfo = jArray.optJSONObject(ij);

                    id = jPathInfo.optLong("id");
                    group_name = jPathInfo.optString("groupname");
                    layer_name = jPathInfo.optString("layername");
                    pname = jPathInfo.optString("pname");
                    pdesc = jPathInfo.optString("pdesc");
                    pref = jPathInfo.optString("pref");
                    status = jPathInfo.optInt("status", 0);
                    kind = jPathInfo.optInt("kind", 0);
                    polygon = jPathInfo.optBoolean("polygon");
                    cc = jPathInfo.optString("cc");
                    country = jPathInfo.optString("country");
                    location = jPathInfo.optString("location");
                    pcenter = jPathInfo.optString("pcenter");
                    area = jPathInfo.optDouble("area");
                    plength = jPathInfo.optDouble("plength");
                    created = jPathInfo.optLong("created");
                    createdby = jPathInfo.optString("createdby");
                    modified = jPathInfo.optLong("modified");
                    ttl = jPathInfo.optInt("ttl");
                    locale = jPathInfo.optString("locale");
                    comment = jPathInfo.optString("comment", "");
                    coord = jPathInfo.optString("coord", "");

                    if (coord.isEmpty()) continue;

                    coord_split = coord.split(" ");
                    if (coord_split.length == 0) continue;

                    split = pcenter.split("#");
                    double polyGravityLatitude = Double.parseDouble(split[0]);
                    double polyGravityLongitude = Double.parseDouble(split[1]);

                    zid = group_name + "#" + layer_name;
                    List<GeoPoint> cpList = new ArrayList<>();
                    for (String s : coord_split) {
                        coord_split2 = s.replace(",", "_").split("_");
                        double x = Double.parseDouble(coord_split2[0]);
                        double y = Double.parseDouble(coord_split2[1]);
                        cpList.add(new GeoPoint(x, y));
                    }
                    try {
                        if (polygon) {
                            UserGroup group = favGroupsMap.get(group_name);
                            JSONObject jLayer = group.getLayerByName(layer_name);
                            String group_layer_desc = jLayer.optString("desc");
                            JSONArray jPaths = jLayer.optJSONArray("paths");
                            String group_layer_color = ((JSONObject) jPaths.get(0)).optString("layerpath_color");
                            jPathInfo.remove("polygon");
                            jPathInfo.remove("coord");
                            jPathInfo.put("layerdesc", group_layer_desc);
                            jPathInfo.put("polygon", polygon);
                            jPathInfo.put("color", group_layer_color);
                            jPathInfo.put("poly_grav_gp_lat", polyGravityLatitude);
                            jPathInfo.put("poly_grav_gp_lon", polyGravityLongitude);
                            int strokeColor = Color.fade(Color.parseColor(group_layer_color), 0.7f);
                            int fillColor = strokeColor;
                            float strokeWidth = 2 * density;
                            float fillAlpha = 0.7f;
                            Style style = Style.builder()
                                    .strokeWidth(strokeWidth)
                                    .strokeColor(strokeColor)
                                    .fillColor(fillColor)
                                    .fillAlpha(fillAlpha)
                                    .build();
                            PolygonDrawable polygonDrawable = new PolygonDrawable(cpList, style);
                            polygonDrawable.getGeometry().setUserData(jPathInfo);
                            synchronized (dataZones) {
                                if (dataZones.containsKey(zid)) {
                                    List<PolygonDrawable> aList = dataZones.get(zid);
                                    aList.add(polygonDrawable);
                                } else {
                                    List<PolygonDrawable> plist = new ArrayList<>();
                                    plist.add(polygonDrawable);
                                    dataZones.put(zid, plist);
                                }
                            }
                        } else {
                            synchronized (dataPaths) {
                                dataPaths.put(zid + '#' + ij, cpList); // keyed by zone id and path index
                            }
                        }

                        // Save in cache
                        if (mDataCache != null) {
                            long time_lapse = System.currentTimeMillis() - dataTimestamp;
                            created += time_lapse;
                            mDataCache.savePathData(id, group_name, layer_name, pname, pdesc, pref, status, kind, polygon,
                                    cc, country, location, pcenter, area, plength, created, createdby, modified, ttl, locale, comment, coord, zid);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (dataListener != null)
                        dataListener.onPathReceived((TreeMap) dataZones.clone(), (TreeMap) dataPaths.clone(), true, dataTimestamp, false);
                    serviceAvailable = true;
                }
                if (dataListener != null)
                    dataListener.onPathReceived((TreeMap) dataZones.clone(), (TreeMap) dataPaths.clone(), true, dataTimestamp, false);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (iInterrupted) {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
                } else {
                    Context context = GEOLocator.this.getApplicationContext();
                    Toast.makeText(GEOLocator.this.getApplicationContext(), context.getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
                }
                if (dataListener != null)
                    dataListener.onPathReceived(null, null, true, -1, false);
            }
        });
    }

    // Check if current location is within a given distance, in meters, from the polygon border.
    // Try 50m, 100m and 200m
    public void checkZonesDistance() {
        // -1 marks "no zone" for the category and distance sent to onZoneInfo. The durations are
        // tone lengths in ms and are overwritten when a zone is found.
        long zoneMainCategory = -1;
        long near_zone_mainCategory = -1;
        JSONObject near_zone_attrs = null;
        JSONObject containingPolygon_attrs = null;
        int near_zone_distance = -1;
        int near_zone_type = -1;
        int near_zone_duration = 200;
        int zone_type = -1;
        int zone_duration = 1000;

        // Holds the dataZones lock for the whole check, so a path fetch's clear or rebuild waits
        // until it finishes. Requires currentLoc to be set.
        synchronized (dataZones) {
            if (dataZones.isEmpty()) return;
            GeometryFactory geometryFactory;
            PackedCoordinateSequenceFactory csFactory = new PackedCoordinateSequenceFactory();

            geometryFactory = new GeometryFactory();

            // Keyed by "kind" in reverse order, so firstKey is the highest kind. Polygons sharing
            // a kind overwrite each other, and the last one seen is kept.
            TreeMap<Integer, JSONObject> polyCoveringMap = new TreeMap<>(Collections.reverseOrder());
            TreeMap<Integer, JSONObject> polyNearMap_50 = new TreeMap<>(Collections.reverseOrder());
            TreeMap<Integer, JSONObject> polyNearMap_100 = new TreeMap<>(Collections.reverseOrder());
            TreeMap<Integer, JSONObject> polyNearMap_200 = new TreeMap<>(Collections.reverseOrder());

            for (String zone_id : dataZones.keySet()) {
                List<PolygonDrawable> polygonsList = dataZones.get(zone_id);
                for (PolygonDrawable polygon : polygonsList) {
                    String name;
                    int status;

                    if (polygon == null) continue;
                    JSONObject data = (JSONObject) polygon.getGeometry().getUserData();

                    name = data.optString("pname");
                    status = data.optInt("status", 0);
                    int mainCategory = data.optInt("kind", 0);

                    double poly_grav_lat = data.optDouble("poly_grav_gp_lat");
                    double poly_grav_lon = data.optDouble("poly_grav_gp_lon");
                    GeoPoint gp1 = new GeoPoint(poly_grav_lat, poly_grav_lon);
                    GeoPoint gp2 = new GeoPoint(currentLoc.getLatitude(), currentLoc.getLongitude());
                    double centreDistance = MyMath.mercDistance(gp1, gp2);
                    // Polygons whose centre is far away are skipped. Example: with PERIMETERm
                    // 30,000, only centres within 10,000 are examined.
                    if (centreDistance > (PERIMETERm / 3)) continue;

                    // The point uses longitude as x and latitude as y, the same axis order the
                    // polygon vertices are converted with below.
                    Point point = geometryFactory.createPoint(csFactory.create(new double[]{currentLoc.getLongitude(), currentLoc.getLatitude()}, 2));

                    // JTS covers counts a point on the border as inside.
                    boolean insideMercatorPolygon = polygon.getGeometry().covers(point);

                    if (insideMercatorPolygon) polyCoveringMap.put(mainCategory, data);
                    else {
                        // The distance rings need projected units, so the vertices and the centre
                        // are converted with MyMath.toMercLon and toMercLat before the
                        // intersection tests.
                        Coordinate[] polyCoords = polygon.getGeometry().getCoordinates();
                        Coordinate[] mercCoords = new Coordinate[polyCoords.length];
                        for (int i = 0; i < polyCoords.length; ++i) {
                            mercCoords[i] = new Coordinate(MyMath.toMercLon(polyCoords[i].x), MyMath.toMercLat(polyCoords[i].y));
                        }
                        Polygon polyOverPoint = geometryFactory.createPolygon(mercCoords);
                        Geometry circleGeom_50 = createCircle(geometryFactory, MyMath.toMercLon(currentLoc.getLongitude()), MyMath.toMercLat(currentLoc.getLatitude()), 50);
                        Geometry circleGeom_100 = createCircle(geometryFactory, MyMath.toMercLon(currentLoc.getLongitude()), MyMath.toMercLat(currentLoc.getLatitude()), 100);
                        Geometry circleGeom_200 = createCircle(geometryFactory, MyMath.toMercLon(currentLoc.getLongitude()), MyMath.toMercLat(currentLoc.getLatitude()), 200);

                        boolean insidePerimeterAt50 = circleGeom_50.intersects(polyOverPoint);
                        boolean insidePerimeterAt100 = circleGeom_100.intersects(polyOverPoint);
                        boolean insidePerimeterAt200 = circleGeom_200.intersects(polyOverPoint);

                        // Each polygon lands in the closest ring band it reaches; one beyond 200
                        // lands in none.
                        if (insidePerimeterAt50) polyNearMap_50.put(mainCategory, data);
                        else if (insidePerimeterAt100) polyNearMap_100.put(mainCategory, data);
                        else if (insidePerimeterAt200) polyNearMap_200.put(mainCategory, data);
                    }
                }
            }

            int count = 0;

            // The covering zone is the highest kind among covering polygons and sets the DTMF 7
            // tone for 1000 ms.
            if (!polyCoveringMap.isEmpty()) {
                zoneMainCategory = polyCoveringMap.firstKey();
                containingPolygon_attrs = polyCoveringMap.get((int) zoneMainCategory); // get the first of the subset
                zone_type = ToneGenerator.TONE_DTMF_7;
                zone_duration = 1000;
                count += 1;
            }
            if (!polyNearMap_50.isEmpty()) {
                near_zone_mainCategory = polyNearMap_50.firstKey();
                near_zone_attrs = polyNearMap_50.get((int) near_zone_mainCategory);
                // A near zone counts only when no zone covers the position, or when its kind is
                // above the covering zone's kind for covering kinds 0 to 2. Example: covering kind
                // 1 and near kind 2 report both; covering kind 3 or above reports no near zone.
                if (zoneMainCategory < 0
                        || (zoneMainCategory == 0 && near_zone_mainCategory > 0)
                        || (zoneMainCategory == 1 && near_zone_mainCategory > 1)
                        || (zoneMainCategory == 2 && near_zone_mainCategory > 2)) {
                    near_zone_distance = 50;
                    near_zone_duration = 600;
                    near_zone_type = ToneGenerator.TONE_CDMA_PIP;
                    count += 1;
                } else {
                    near_zone_attrs = null;
                    near_zone_mainCategory = -1;
                }
            } else if (!polyNearMap_100.isEmpty()) {
                near_zone_mainCategory = polyNearMap_100.firstKey();
                near_zone_attrs = polyNearMap_100.get((int) near_zone_mainCategory);
                if (zoneMainCategory < 0
                        || (zoneMainCategory == 0 && near_zone_mainCategory > 0)
                        || (zoneMainCategory == 1 && near_zone_mainCategory > 1)
                        || (zoneMainCategory == 2 && near_zone_mainCategory > 2)) {
                    near_zone_distance = 100;
                    near_zone_duration = 200;
                    near_zone_type = ToneGenerator.TONE_CDMA_PIP;
                    count += 1;
                } else {
                    near_zone_attrs = null;
                    near_zone_mainCategory = -1;
                }
            } else if (!polyNearMap_200.isEmpty()) {
                near_zone_mainCategory = polyNearMap_200.firstKey();
                near_zone_attrs = polyNearMap_200.get((int) near_zone_mainCategory);
                if (zoneMainCategory < 0
                        || (zoneMainCategory == 0 && near_zone_mainCategory > 0)
                        || (zoneMainCategory == 1 && near_zone_mainCategory > 1)
                        || (zoneMainCategory == 2 && near_zone_mainCategory > 2)) {
                    near_zone_distance = 200;
                    near_zone_duration = 50;
                    near_zone_type = ToneGenerator.TONE_CDMA_PIP;
                    count += 1;
                } else {
                    near_zone_attrs = null;
                    near_zone_mainCategory = -1;
                }
            }

            // A covering zone takes the tone even when a near zone is also reported; a near zone
            // alone gives the short pip, 600, 200 or 50 ms for the 50, 100 or 200 band.
            if (containingPolygon_attrs != null && near_zone_attrs != null) {
                if (notification_active && toneGen1 != null)
                    toneGen1.startTone(zone_type, zone_duration);
            } else if (containingPolygon_attrs != null) {
                if (notification_active && toneGen1 != null)
                    toneGen1.startTone(zone_type, zone_duration);
            } else if (near_zone_attrs != null) {
                if (notification_active && toneGen1 != null)
                    toneGen1.startTone(near_zone_type, near_zone_duration);
            } else
                count = 0;

            // onZoneInfo is sent only when a zone covers or is near, passing -1 for the absent
            // parts.
            if (count > 0 && dataListener != null)
                dataListener.onZoneInfo(containingPolygon_attrs, (int) zoneMainCategory, near_zone_attrs, (int) near_zone_mainCategory, near_zone_distance);
        }
    }

    public static Geometry createCircle(GeometryFactory fact, double x, double y, double radius) {
        // The twelve vertices lie on the circle, so the ring's straight edges run slightly inside
        // the requested radius between them.
        final int NPTS = 12;
        GeometricShapeFactory shapeFact = new GeometricShapeFactory(fact);
        shapeFact.setNumPoints(NPTS);
        shapeFact.setCentre(new Coordinate(x, y));
        double diam_x = 2 * radius;
        // GeometricShapeFactory.setSize sets the full width and height, so it takes the diameter.
        // For example, 50 gives a 12-point ring 100 projected units across, centred on (x, y).
        shapeFact.setSize(diam_x);
        return shapeFact.createEllipse();
    }

}
