/*
 * Runs the start-up screen: it checks that location and network are available, then checks the
 * tile cache folder and the local groups database, upgrading or rebuilding that database when its
 * stored version is missing or old. On a first run it downloads world tiles for zoom 0 to 5 before
 * going on. After that, the first location fix posts the position to the route server, which
 * returns the service addresses. The code then makes sure the two base groups are cached and opens
 * the credential screen, and after that the main screen. When a later run continues offline, it
 * goes straight to the main screen. Progress between the steps is held in the boolean flags, which
 * the callbacks read and set.
 */
package com.evdara.vectrum.ua;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evdara.vectrum.ua.utils.Configuration;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.core.BoundingBox;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.geojson.NextzenGeojsonTileSource;

/**
 * Listens for network state changes, which set iConnected and iInterrupted, and for location
 * updates, which start the routing call once the checks have passed.
 */
@SuppressWarnings("deprecation")
public class InitActivity extends AppCompatActivity implements
        NetworkStateReceiver.NetworkStateReceiverListener, LocationListener {
    /**
     * A retained fragment that carries the last location across recreation; onSaveInstanceState
     * writes it and onCreate reads it back.
     */
    private RetainedFragment_Find dataFragment;
    private WebView inithtm;
    private SharedPreferences prefs;
    private GroupsCache gcache;
    // Holds the pending router retry, so a new failure replaces it and destroy drops it.
    private final Handler retryHandler = new Handler();
    private NetworkStateReceiver networkStateReceiver;
    private BroadcastReceiver securityReceiver;
    /**
     * Set by isOnline and by the network receiver; getBaseGroup refuses to run while it is false.
     */
    private boolean iConnected = false;
    /**
     * Set when the network drops and cleared at the start of each request; the response handlers
     * use it only to choose which message to show.
     */
    private boolean iInterrupted = false;
    private boolean isGPSEnabled = false;
    /**
     * Makes sure a stream of location updates starts the routing call at most once until onStart
     * clears it.
     */
    private boolean route_activated = false;
    private boolean first_run = false;
    /**
     * Once true, later updateStorageInfo calls skip the database version check, except on a first
     * run; it is reset when the storage check fails.
     */
    private boolean db_verified = false;
    /**
     * True when both location and network were available at the last check; false when the user
     * chose to continue without them.
     */
    private boolean connectivityOK = false;
    /**
     * Set after storage passes. On a first run it is set only once the base tile download has
     * ended.
     */
    private boolean storageOK = false;
    private AlertDialog dial_check_access;
    private AlertDialog dial_pref_or_exit;
    private AlertDialog dial_check_logs;
    private Location dLocation;
    private double dLatitude = 0.0;
    private double dLongitude = 0.0;
    /**
     * Highest zoom level of the first-run download; it is also the denominator of the zoom text,
     * for example "3/ 5".
     */
    private final int MAX_INIT_ZOOM = 5;
    private CacheManager mgr;
    private URL mTileSourceUrl;
    private TileSource mTileSource;
    /**
     * Maps each download progress bar to its cache task; the bars are the keys that the callbacks
     * search, and the lock on this map guards every access.
     */
    private final Map<ProgressBar, CacheManager.CacheManagerTask> downloadTasks = new HashMap<>();
    /**
     * Widths 1 and 2 pad short values: progress 7 of 120 gives "7/120", and zoom 3 of 5 gives "3/
     * 5".
     */
    private String mProgressNumberFormat = "%1d/%2d";
    /**
     * Formats the fraction progress/max as a locale percentage; for example, 30 of 120 gives 25%.
     */
    private NumberFormat mProgressPercentFormat = NumberFormat.getPercentInstance();
    /**
     * The four service addresses come from the route server response or from the saved state, and
     * are passed to the next activities.
     */
    private String auth_server_addr = "";
    private String loc_server_addr = "";
    private String itinerary_server_addr = "";
    private String groups_server_addr = "";
    /**
     * Set only by a credential result that carries a token; it is sent with the groups request.
     */
    private String auth_token = null;
    private String user_email = null;
    /**
     * Container for the download progress rows; it is visible only while a download is running.
     */
    private LinearLayout lay_dnl_jobs;

    /**
     * Sets up the layout and the retained fragment, restores the saved addresses, and creates the
     * receivers; the real checks start in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_init);
        // The screen stays on for the whole start-up, including the tile download.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final FragmentManager fm = getFragmentManager();
        // The same tag is used when adding the fragment, so after a recreation the existing
        // fragment is found rather than a second one being added.
        dataFragment = (RetainedFragment_Find) fm.findFragmentByTag("com.evdara.vectrum.main_tag");

        // create the fragment and data the first time
        if (dataFragment == null) {
            // add the fragment
            dataFragment = new RetainedFragment_Find();
            // Retaining the instance keeps the fragment and its location alive across
            // configuration changes.
            dataFragment.setRetainInstance(true);
            fm.beginTransaction().add(dataFragment, "com.evdara.vectrum.main_tag").commit();
        }

        // Only a recreated activity has a bundle. A fresh start leaves the addresses empty until
        // the route server answers.
        if (savedInstanceState != null) {
            auth_server_addr = savedInstanceState.getString("com.evdara.vectrum.AUTH_SERVER", "");
            loc_server_addr = savedInstanceState.getString("com.evdara.vectrum.LOC_SERVER", "");
            itinerary_server_addr = savedInstanceState.getString("com.evdara.vectrum.ITINERARY_SERVER", "");
            groups_server_addr = savedInstanceState.getString("com.evdara.vectrum.GROUPS_SERVER", "");
            // A token saved as null comes back as the default "", because getString returns the
            // default for a null value.
            auth_token = savedInstanceState.getString("AUTH_TOKEN", "");
            // The location is read from the fragment, since onSaveInstanceState stores it there
            // and not in the bundle.
            dLocation = dataFragment.getCurrentLoc();
        }

        // The storage checks read the cache location, so the saved settings are loaded first.
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        // Both receivers are only created here; the network receiver is registered in onResume and
        // the security receiver in onStart.
        networkStateReceiver = new NetworkStateReceiver();
        createBroadcastReceivers();
        lay_dnl_jobs = (LinearLayout) findViewById(R.id.lay_download_jobs);

    }

    /**
     * Builds a list of the missing services. If none is missing it marks connectivity as fine;
     * otherwise it asks the user whether to retry, exit or continue. Both ways end in
     * updateStorageInfo unless the user exits.
     */
    private void checkAccessibility() {

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String fValue = prefs.getString("FIRST_RUN", "NONE");
        // A missing preference ("NONE") or "YES" means first run; onActivityResult writes "NO"
        // after the first successful login.
        first_run = fValue.equals("NONE") || fValue.equals("YES");

        // Collects one message per missing service. If both are missing the text is the location
        // message, a newline, then the network message; if only the network is missing it starts
        // with a newline.
        String except = "";

        if (!isGPSEnabled) {
            except = getApplicationContext().getResources().getString(R.string.enable_locations);
        }
        if (!isOnline()) {
            except = except + "\n" + getApplicationContext().getResources().getString(R.string.enable_network);
        }
        // An empty list means both location and network are available.
        if (!except.isEmpty()) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Retry runs the whole check again; it may show a new dialog or
                            // continue straight on.
                            checkAccessibility();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // A first run cannot go on without these services, so the negative
                            // button exits. A later run continues in offline mode with
                            // connectivityOK false.
                            if (first_run) {
                                finish();
                            } else {
                                connectivityOK = false;
                                updateStorageInfo();
                            }
                            break;
                    }
                    // Dismissing here covers both buttons; a retry may already have opened a new
                    // dialog by this point.
                    dialog.dismiss();
                }
            };

            String mMessage = "";
            String button_yes = "";
            String button_no = "";

            // The first-run message explains that the app cannot start; a later run offers to
            // continue with limited features instead.
            if (first_run) {
                mMessage = getApplicationContext().getResources().getString(R.string.app_start_limited_features_body)
                        + except + "\n"
                        + getApplicationContext().getResources().getString(R.string.cannot_start_no_features);
                button_yes = getApplicationContext().getResources().getString(R.string.response_retry);
                button_no = getApplicationContext().getResources().getString(R.string.response_exit);
            } else {
                mMessage = getApplicationContext().getResources().getString(R.string.app_start_limited_features_body)
                        + except + "\n" + getApplicationContext().getResources().getString(R.string.app_start_limited_features_suggest);
                button_yes = getApplicationContext().getResources().getString(R.string.response_retry);
                button_no = getApplicationContext().getResources().getString(R.string.response_continue);
            }


            String cTitle = getApplicationContext().getResources().getString(R.string.app_start_limited_features_title);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // A dialog that cannot be cancelled closes only through its two buttons, so one of the
            // two paths always runs.
            builder.setTitle(cTitle).setMessage(mMessage)
                    .setPositiveButton(button_yes, dialogClickListener)
                    .setNegativeButton(button_no, dialogClickListener)
                    .setCancelable(false);
            dial_check_access = builder.create();
            dial_check_access.show();
        } else {
            // Nothing is missing, so connectivity is recorded as fine before storage is checked.
            connectivityOK = true;
            updateStorageInfo();
        }
    }

    /**
     * Stores each fix. The first fix that arrives after connectivity and storage have both passed
     * starts the routing call, once per start.
     */
    @Override
    public void onLocationChanged(Location location) {

        dLocation = location;
        dLatitude = location.getLatitude();
        dLongitude = location.getLongitude();

        // A fix from either provider requested in onStart counts as location being available.
        isGPSEnabled = true;
        if (connectivityOK && storageOK) {
            if (!route_activated) {
                route_activated = true;
                activate();
            }
        }
    }

    /**
     * Posts the device position to the route server. A positive status stores the returned service
     * addresses and then either opens credentials or first fetches the base groups. A negative
     * status ends the activity or retries, depending on the reason.
     */
    private void activate() {

        String DEV_KEY = "com.evdara.vectrum";

        RequestParams requestParams = new RequestParams();

        requestParams.put("AUTH", DEV_KEY);
        // Concatenating with "" sends the coordinates as plain decimal text; they are 0.0 until a
        // fix has arrived.
        requestParams.put("LATITUDE", dLatitude + "");
        requestParams.put("LONGITUDE", dLongitude + "");
        requestParams.put("LOCALE", Locale.ENGLISH);
        requestParams.put("TEST_MODE", "false");

        String url = Utility.ROUTE_SERVER + Utility.ROUTE_SERVICE;

        // Cleared before the request, so only a drop during this request changes the failure
        // message.
        iInterrupted = false;
        // The http and https ports are registered as 8080 and 9443 for this client.
        AsyncHttpClient client = new AsyncHttpClient(false, 8080, 9443);

        client.post(url, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String status = "";
                String location = "";
                String reason = "";
                boolean sts = false;

                // A missing STATUS key leaves sts false, which is handled like a refusal.
                if (response.has("STATUS")) {
                    sts = response.optBoolean("STATUS");
                }
                if (response.has("LOCATION")) {
                    location = response.optString("LOCATION");
                }
                if (response.has("REASON")) {
                    reason = response.optString("REASON");
                }
                status = sts ? "true" : "false";

                // The boolean is turned into text and compared, so any true status takes this
                // branch.
                if (status.compareTo("false") != 0) {

                    // Each address is replaced only when its key is present; the others keep their
                    // restored or earlier values.
                    if (response.has("com.evdara.vectrum.AUTH_SERVER")) {
                        auth_server_addr = response.optString("com.evdara.vectrum.AUTH_SERVER");
                    }

                    if (response.has("com.evdara.vectrum.LOC_SERVER")) {
                        loc_server_addr = response.optString("com.evdara.vectrum.LOC_SERVER");
                    }
                    if (response.has("com.evdara.vectrum.ITINERARY_SERVER")) {
                        itinerary_server_addr = response.optString("com.evdara.vectrum.ITINERARY_SERVER");
                    }
                    if (response.has("com.evdara.vectrum.GROUPS_SERVER")) {
                        groups_server_addr = response.optString("com.evdara.vectrum.GROUPS_SERVER");
                    }

                    // The groups database lives in the tile cache folder that updateStorageInfo
                    // has already checked.
                    File target = Configuration.getInstance().getVectrumTileCache();
                    String global_groups_cache_dir = target.getAbsolutePath();

                    File cachemainPath = new File(global_groups_cache_dir);
                    if (cachemainPath.exists()) {
                        File database = new File(cachemainPath,
                                "vectrum.db");
                        // A cache left open by updateStorageInfo is reused; a new one is opened
                        // only when none is open and the file exists.
                        if (database.exists() && gcache == null) {
                            gcache = new GroupsCache(InitActivity.this, null,
                                    database.getAbsolutePath());
                        }
                    }

                    // Both base groups already cached means no download is needed; the cache is
                    // closed before leaving for the credential screen.
                    if (gcache.exist("Vectrum Basic") && gcache.exist("Free Ukraine")) {
                        gcache.dispose();
                        startCred();
                    } else {
                        getBaseGroup();
                    }
                } else {
                    // Only these two reasons end the activity; each shows its own message first.
                    if ((reason.contains("UNAUTHORIZED"))) {

                        Toast.makeText(
                                getApplicationContext(),
                                getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.auth_required_message),
                                Toast.LENGTH_LONG).show();
                        finish();

                    } else if ((reason.contains("INVALID_ADDR"))) {
                        Toast.makeText(
                                getApplicationContext(),
                                getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.badsearch),
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.retry_later),
                                Toast.LENGTH_LONG).show();

                        // Any other reason retries the whole routing call every 5000 ms with no
                        // limit, one retry pending at a time, until destroy; only UNAUTHORIZED and
                        // INVALID_ADDR end the activity.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                activate();
                            }
                        };
                        retryHandler.removeCallbacksAndMessages(null);
                        retryHandler.postDelayed(runnable, 5000);
                    }
                }
            }

            // Covers transport and parse failures. The message depends on whether the network
            // dropped during the request.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject response) {

                if (iInterrupted) {
                    Toast.makeText(
                            getApplicationContext(),
                            getApplicationContext().getResources().getString(
                                    R.string.lostconnection),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getApplicationContext().getResources().getString(
                                    R.string.retry_later),
                            Toast.LENGTH_LONG).show();
                }

                // Transport failures also retry every 5000 ms until destroy; iInterrupted only
                // chooses the message.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        activate();
                    }
                };
                // Clearing pending callbacks before posting keeps at most one retry queued.
                retryHandler.removeCallbacksAndMessages(null);
                retryHandler.postDelayed(runnable, 5000);
            }

        });
    }

    /**
     * Opens the credential screen in init mode with the addresses and any token; the result
     * arrives in onActivityResult under REQ_CODE_CRED.
     */
    private void startCred() {
        Intent intent = new Intent(this, CredActivity.class);
        intent.putExtra("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
        intent.putExtra("com.evdara.vectrum.LOC_SERVER", loc_server_addr);
        intent.putExtra("com.evdara.vectrum.ITINERARY_SERVER", itinerary_server_addr);
        intent.putExtra("com.evdara.vectrum.GROUPS_SERVER", groups_server_addr);
        intent.putExtra("com.evdara.vectrum.AUTH_MODE", "MODE_INIT");
        intent.putExtra("AUTH_TOKEN", auth_token);
        startActivityForResult(intent, Utility.REQ_CODE_CRED);
    }

    /**
     * Opens the main screen with the addresses, the login data and the last fix. When it returns,
     * onActivityResult finishes this activity.
     */
    private void startMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
        intent.putExtra("com.evdara.vectrum.LOC_SERVER", loc_server_addr);
        intent.putExtra("com.evdara.vectrum.ITINERARY_SERVER", itinerary_server_addr);
        intent.putExtra("com.evdara.vectrum.GROUPS_SERVER", groups_server_addr);
        intent.putExtra("AUTH_TOKEN", auth_token);
        intent.putExtra("EMAIL", user_email);
        // This is null when no fix has arrived, as in the offline path from updateStorageInfo.
        intent.putExtra("LOCATION", dLocation);

        startActivityForResult(intent, Utility.REQ_CODE_MAIN);
    }

    /**
     * Storage is not usable. Continue opens the preferences, and on return updateStorageInfo
     * checks again; Exit ends the app.
     */
    private void startPreferences() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent pintent = new Intent(InitActivity.this, PreferenceActivity.class);
                        startActivityForResult(pintent, Utility.REQ_CODE_PREFS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getApplicationContext().getResources().getString(R.string.app_cannot_start))
                .setMessage(getApplicationContext().getResources().getString(R.string.check_storage_message))
                .setPositiveButton("Continue", dialogClickListener)
                .setNegativeButton("Exit", dialogClickListener).setCancelable(false);

        dial_pref_or_exit = builder.create();
        dial_pref_or_exit.show();
    }

    /**
     * Reloads the configuration and reports whether the cache can be used. It returns the length
     * of vectrum.db when the cache folder exists, has free space of at least 90% of the cache
     * maximum, and the database exists and can be written; otherwise it returns -1.
     */
    public static long updateStoragePreferences(Context context) {
        File target;
        boolean isMainCacheExist = false;
        long current_db_length = -1;

        // Loading first makes sure the cache folder and size limit reflect any change just made in
        // the preferences.
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));

        if (Configuration.getInstance().getVectrumTileCache() != null) {
            isMainCacheExist = true;
        }

        if (!isMainCacheExist) {
            return -1;
        }

        target = Configuration.getInstance().getVectrumTileCache();
        String maincache = target.getAbsolutePath();
        long maxbytes = Configuration.getInstance().getTileFileSystemCacheMaxBytes();

        File file_maincache = new File(maincache);

        if (file_maincache.exists()) {
            // For example, a maximum of 1,000,000,000 bytes needs 900,000,000 free bytes.
            long requiredSize = (long) (maxbytes * 0.9f);
            if ((file_maincache.getFreeSpace()) >= requiredSize) {
                File database = new File(Configuration.getInstance().getVectrumTileCache(), "vectrum.db");

                // A missing or read-only database leaves the result at -1, which sends the user to
                // the preferences.
                if (database.exists()) {

                    if (database.canWrite()) {
                        current_db_length = database.length();
                    }
                }
            } else {
                current_db_length = -1;
            }
        }
        return current_db_length;
    }

    /**
     * Checks the cache folder and the database version when needed, then tests storage capacity.
     * Depending on first run and connectivity it then opens the preferences, opens the main
     * screen, waits for a location fix, or starts the base tile download.
     */
    private void updateStorageInfo() {

        // The version check runs on every first-run call, but only once per verification on later
        // runs.
        if (first_run || !db_verified) {

            File target;
            boolean isMainCacheExist = false;


            target = Configuration.getInstance().getVectrumTileCache();

            String maincache = target.getAbsolutePath();
            File file_cache = new File(maincache);

            if (file_cache.exists()) {
                isMainCacheExist = true;
            } else {
                isMainCacheExist = false;
            }

            // With no cache folder the database cannot be opened, so the user is asked to pick
            // storage first.
            if (!isMainCacheExist) {
                startPreferences();
                return;
            }

            File database = new File(file_cache, "vectrum.db");

            // GroupsCache creates a missing vectrum.db, stamped with version 6.
            if (gcache == null) {
                gcache = new GroupsCache(InitActivity.this, null,
                        database.getAbsolutePath());
            }

            boolean needBuild = false;

            // Decides how much to drop. A negative value means no version is stored; a value below
            // Utility.DB_VERSION means an old schema.
            long current_db_version = gcache.getDbVersion();

            // With no stored version, every table is dropped, including tiles, and the current
            // version is written.
            if (current_db_version < 0) {
                gcache.insertDbVersion(Utility.DB_VERSION);
                gcache.dropGroupsTable();
                gcache.dropDataTable();
                gcache.dropPendingTable();
                gcache.dropPathTable();
                gcache.dropTilesTable();
                needBuild = true;
            } else if (current_db_version < Utility.DB_VERSION) {
                gcache.insertDbVersion(Utility.DB_VERSION);
                gcache.dropGroupsTable();
                gcache.dropDataTable();
                gcache.dropPendingTable();
                gcache.dropPathTable();
                needBuild = true;
            }

            // Reopens the database after the drops so the cache works on the new version.
            if (needBuild) {
                gcache.dispose();
                gcache = new GroupsCache(InitActivity.this, null,
                        database.getAbsolutePath());
            }

        }

        // Marked as verified before the capacity test; a failure resets it so the next call checks
        // the version again.
        db_verified = true;

        // -1 covers a missing folder, too little free space, and a missing or read-only database.
        if (updateStoragePreferences(this) == -1) {

            db_verified = false;
            startPreferences();

        } else {
            if (!first_run) {
                // Storage is usable on a later run. With connectivity, activate waits for
                // onLocationChanged; without it, the main screen opens at once with no server
                // addresses.
                storageOK = true;

                if (!connectivityOK) {
                    startMain();
                }
            } else {
                // A first run needs the base tiles; storageOK is set only when every download has
                // ended, in removeProgressBar.
                getBaseMaps();
            }
        }
    }

    /**
     * Fetches the two base groups from the groups server and caches any that are missing, each
     * marked Allowed, then opens credentials. Failures only show a message; nothing here schedules
     * another attempt.
     */
    public void getBaseGroup() {
        if (!iConnected) {
            android.widget.Toast.makeText(InitActivity.this, getResources()
                    .getString(R.string.nointernet), Toast.LENGTH_LONG).show();
            return;
        }

        // The two group names are sent in one filter, separated by '#'.
        String filter = "Vectrum Basic#Free Ukraine";

        RequestParams requestParams = new RequestParams();

        requestParams.put("AUTH", "com.evdara.vectrum");
        requestParams.put("AUTH_TOKEN", auth_token);
        requestParams.put("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
        requestParams.put("FILTER", filter);

        // The path is appended to the address from the route server response, so this needs a
        // successful activate first.
        String url = groups_server_addr + "/vgroups/smart/getgroups";

        iInterrupted = false;

        // Unlike the route client, this one uses the standard ports 80 and 443.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.post(url, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String status = "";
                String found = "";
                String reason = "";
                JSONArray hits = null;

                // A response that arrives after the network dropped is ignored, and nothing is
                // cached.
                if (iInterrupted) {
                    android.widget.Toast.makeText(InitActivity.this, getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
                    return;
                }

                // Missing STATUS or FOUND keys count as false.
                boolean sts = response.has("STATUS") ? response.optBoolean("STATUS") : false;
                boolean fnd = response.has("FOUND") ? response.optBoolean("FOUND") : false;
                JSONObject group = null;
                if (response.has("REASON")) {
                    reason = response.optString("REASON");
                }
                if (response.has("GROUPS")) {
                    hits = response.optJSONArray("GROUPS");
                }

                status = sts ? "true" : "false";
                found = fnd ? "true" : "false";

                if (status.compareTo("false") != 0) {
                    // Proceeds only when FOUND is true and GROUPS is a non-empty array; otherwise
                    // it shows a retry message.
                    if (!(found.compareTo("true") != 0 || hits == null || hits.length() == 0)) {
                        for (int i = 0; i < hits.length(); i++) {
                            group = hits.optJSONObject(i);
                            String gname = group.optString("name");

                            // Groups already cached are left unchanged; only missing ones are
                            // saved, so a repeated fetch adds no duplicates.
                            if (!(gcache.exist(gname))) {
                                try {
                                    group.put("ustatus", "Allowed");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                gcache.saveGroup(gname, group);
                            }
                        }

                        // The cache is closed before the credential screen, as on the
                        // route-success path.
                        gcache.dispose();
                        startCred();
                    } else {
                        android.widget.Toast.makeText(InitActivity.this, getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A false status is reported as needing authentication.
                    android.widget.Toast.makeText(InitActivity.this, getResources().getString(R.string.auth_required_message), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                if (iInterrupted) {
                    android.widget.Toast.makeText(InitActivity.this, getResources().getString(R.string.lostconnection), Toast.LENGTH_LONG).show();
                } else {
                    android.widget.Toast.makeText(InitActivity.this, getResources().getString(R.string.retry_later), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Downloads world tiles from zoom 0 to MAX_INIT_ZOOM through a cache manager, showing one
     * progress row. Completion or failure is handled by the callback from getCacheCallback.
     */
    private void getBaseMaps() {
        // A longer expiration applies while the base tiles are fetched; removeProgressBar restores
        // the shorter value when the last download ends.
        Configuration.getInstance().setExpirationExtendedDuration(1202592000000L);

        if (mTileSource == null) {
            try {
                // The default source is created by reflection from Utility.DEFAULT_TILESOURCE, and
                // its URL is kept.
                mTileSource = (TileSource) Utility.DEFAULT_TILESOURCE.newInstance();
                mTileSourceUrl = ((UrlTileSource) mTileSource).getUrl();
            } catch (IllegalAccessException | InstantiationException ignored) {
            }
        }

        if ((mTileSource instanceof NextzenGeojsonTileSource)) {
            // The device language code, such as "en", sets the label language of the Nextzen
            // tiles.
            String selectedLocale = Locale.getDefault().getLanguage();

            ((NextzenGeojsonTileSource) mTileSource).setLocale(selectedLocale);
        }

        // The manager is reused if one exists; onStop and removeProgressBar discard it, so a later
        // call creates a new one.
        if (mgr == null) {
            mgr = new CacheManager(this, mTileSource, 0,
                    MAX_INIT_ZOOM, true);
        }

        // Covers latitudes -60 to 75 and longitudes -173 to 178.
        final BoundingBox box = new BoundingBox(-60.0, -173.0, 75.0, 178.0);

        final CacheManager.CacheManagerCallback callback = getCacheCallback();

        final ProgressBar progressBar = addProgressBar(callback, null);

        // The bar is registered before the download starts, so callbacks that fire before the task
        // handle is returned can still find it by searching the keys.
        synchronized (downloadTasks) {
            downloadTasks.put(progressBar, null);
        }

        android.widget.Toast.makeText(
                getApplicationContext(),
                getApplicationContext().getResources()
                        .getString(R.string.download_minimum),
                android.widget.Toast.LENGTH_LONG).show();
        CacheManager.CacheManagerTask currentTask = mgr.downloadAreaAsyncNoUI(
                box, 0, MAX_INIT_ZOOM,
                callback);
        synchronized (downloadTasks) {
            // Replaces the null placeholder with the real task for the same bar.
            downloadTasks.put(progressBar, currentTask);
        }
    }

    /**
     * Handles the three child screens. Credentials with a token open the main screen, and without
     * a token end the app. Returning from the main screen ends this activity. Returning from the
     * preferences repeats the storage check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == Utility.REQ_CODE_CRED) {
            String token = intent.getStringExtra("AUTH_TOKEN");

            // The token and the optional email are accepted only when Utility.isNotNull accepts
            // them.
            if (Utility.isNotNull(token)) {
                auth_token = token;
                String email = intent.getStringExtra("EMAIL");
                if (Utility.isNotNull(email)) {
                    user_email = email;
                } else {
                    user_email = null;
                }

                // Recording "NO" makes later starts skip the base tile download and allows offline
                // continuation.
                if (first_run) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("FIRST_RUN", "NO");
                    editor.apply();
                    first_run = false;
                }

                startMain();
            } else {
                // Without a token the app does not go on, so the activity ends.
                auth_token = null;
                finish();
            }
        }


        if (requestCode == Utility.REQ_CODE_MAIN) {
            finish();
        }

        if (requestCode == Utility.REQ_CODE_PREFS) {
            updateStorageInfo();
        }

    }

    @Override
    public void onBackPressed() {
        // Back always ends the start-up screen instead of returning to an earlier one.
        finish();
    }


    /**
     * Loads the spinning-earth page, registers the network receiver, and runs the availability
     * check. This happens on every resume, including returns from child screens.
     */
    @Override
    public void onResume() {
        super.onResume();

        inithtm = (WebView) findViewById(R.id.init_htm);
        String url = "";

        // Each orientation has its own asset page.
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            url = "file:///android_asset/init/earth_spinning_port.html";
        } else {
            url = "file:///android_asset/init/earth_spinning_land.html";
        }

        inithtm.getSettings().setBuiltInZoomControls(false);
        inithtm.getSettings().setDisplayZoomControls(false);
        inithtm.getSettings().setJavaScriptEnabled(true);

        // The page can call JsObject under the name injectedObject, which needs JavaScript turned
        // on just above.
        inithtm.addJavascriptInterface(new JsObject(), "injectedObject");
        // An empty page is loaded before the asset, so the view starts blank on each resume.
        inithtm.loadData("", "text/html", null);
        inithtm.loadUrl(url);

        networkStateReceiver.addListener(this);
        // Paired with unregisterReceiver in onPause, so the receiver is registered only while the
        // activity is in the foreground.
        this.registerReceiver(networkStateReceiver,
                new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        checkAccessibility();
    }

    /**
     * Saves the addresses and token in the bundle, and the last location in the retained fragment
     * for onCreate to read.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("com.evdara.vectrum.AUTH_SERVER", auth_server_addr);
        savedInstanceState.putString("com.evdara.vectrum.LOC_SERVER", loc_server_addr);
        savedInstanceState.putString("com.evdara.vectrum.ITINERARY_SERVER", itinerary_server_addr);
        savedInstanceState.putString("com.evdara.vectrum.GROUPS_SERVER", groups_server_addr);
        savedInstanceState.putString("AUTH_TOKEN", auth_token);

        // The fragment may already be gone, because onStop removes it when no configuration change
        // is under way.
        if (dataFragment != null) {
            dataFragment.setCurrentLoc(dLocation);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Starts security alerts and location updates and re-arms the routing trigger. onStop undoes
     * each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(this).registerReceiver(securityReceiver,
                new IntentFilter("com.evdara.vectrum.securityalert"));

        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is tested here; onLocationChanged later sets the flag for a fix
        // from either provider.
        isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        try {
            // Updates are requested from both GPS and network with no minimum time or distance.
            // Without location permission a SecurityException is caught and no fixes arrive.
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, this);
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, this);
        } catch (SecurityException se) {

        }

        // Allows the next fix after a restart to start the routing call again.
        route_activated = false;
    }

    /**
     * Closes dialogs, stops location updates, stops any tile download and releases its manager and
     * source, and removes the retained fragment unless the activity is only being recreated.
     */
    @Override
    public void onStop() {

        if (dial_check_access != null && dial_check_access.isShowing()) {
            dial_check_access.dismiss();
        }

        if (dial_pref_or_exit != null && dial_pref_or_exit.isShowing()) {
            dial_pref_or_exit.dismiss();
        }

        if (dial_check_logs != null && dial_check_logs.isShowing()) {
            dial_check_logs.dismiss();
        }

        // Clearing the references lets the next onResume build fresh dialogs.
        dial_check_access = null;
        dial_pref_or_exit = null;
        dial_check_logs = null;

        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(this);
            } catch (Exception e) {

            }
        }

        // Without updates, availability is assumed lost until onStart checks again.
        isGPSEnabled = false;

        if (securityReceiver != null) {
            LocalBroadcastManager
                    .getInstance(this)
                    .unregisterReceiver(securityReceiver);
        }

        // Cancelling here stops any base download that is running; a later getBaseMaps call builds
        // a new manager.
        if (mgr != null) {
            mgr.cancelAllJobs();

            mgr.detach();
            mgr = null;
        }

        if (mTileSource != null) {
            mTileSource.close();
            mTileSource = null;
        }

        // The retained fragment is removed on stop, except for a recreation (such as a rotation)
        // that reads its location; onCreate creates a new one if none is found.
        if (dataFragment != null && !isChangingConfigurations()) {
            getFragmentManager()
                    .beginTransaction()
                    .remove(dataFragment)
                    .commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
            dataFragment = null;
        }

        super.onStop();
    }

    @Override
    protected void onPause() {
        // Releases the web view and unregisters the network receiver registered in onResume.
        super.onPause();
        inithtm = null;

        if (networkStateReceiver != null) {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        retryHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The security receiver only shows a short alert; onStart and onStop register and unregister
     * it through LocalBroadcastManager.
     */
    private void createBroadcastReceivers() {
        securityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                android.widget.Toast.makeText(
                        getApplicationContext(),
                        getApplicationContext().getResources().getString(
                                R.string.security_alert), Toast.LENGTH_SHORT)
                        .show();
            }
        };
    }

    @Override
    public void networkAvailable() {
        // This only updates the flag; no request is restarted here.
        iConnected = true;
    }

    /**
     * Marks the connection as lost, so a request that is running reports lost connection, and
     * getBaseGroup refuses to start.
     */
    @Override
    public void networkUnavailable() {
        android.widget.Toast.makeText(
                getApplicationContext(),
                getApplicationContext().getResources().getString(
                        R.string.lostconnection), Toast.LENGTH_LONG).show();
        iConnected = false;
        iInterrupted = true;
    }

    /**
     * Returns true only when there is an active network that is both available and connected, and
     * stores the same value in iConnected.
     */
    public boolean isOnline() {
        boolean conn = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            conn = ((ni != null) && (ni.isAvailable()) && (ni.isConnected()));
            iConnected = conn;
        } catch (Exception e) {
            android.widget.Toast.makeText(
                    getApplicationContext(),
                    getApplicationContext().getResources().getString(
                            R.string.noconnection), android.widget.Toast.LENGTH_LONG).show();

            // If the connectivity service cannot be queried, a message is shown and the activity
            // ends after 2000 ms.
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            handler.postDelayed(runnable, 2000);

            conn = false;
        }
        return conn;
    }

    /**
     * getPackageInfo throws when the package is not installed, so any exception gives false.
     */
    public boolean isInstalled(Context ctx, String packname) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(packname, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The provider callbacks are not used; availability comes from isProviderEnabled in onStart
     * and from received fixes.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Builds a new callback for each download. The progress bar stores this object as its tag, so
     * each event is sent to the right bar through the lookups below.
     */
    private CacheManager.CacheManagerCallback getCacheCallback() {
        return new CacheManager.CacheManagerCallback() {
            public void downloadStarted() {
                getProgressBar(this);
            }

            // Sets the bar's maximum to the tile count, which the percentage and count texts use.
            public void setPossibleTilesInArea(int total) {
                getProgressBar(this, total);
            }

            // A failure removes the row like a completion, and also reports the error count.
            public void onTaskFailed(int errors) {
                removeProgressBar(this, errors);
                android.widget.Toast.makeText(
                        InitActivity.this,
                        getResources().getString(R.string.app_name)
                                + ": "
                                + getResources().getString(
                                R.string.downloadcomplete)
                                + errors
                                + getResources().getString(R.string.errors),
                        android.widget.Toast.LENGTH_LONG).show();
            }

            public void updateProgress(int tilesDownloaded,
                                       int currentZoomLevel, int zoomMin, int zoomMax) {
                getProgressBar(this, tilesDownloaded, currentZoomLevel);
            }

            public void onTaskComplete() {
                removeProgressBar(this, 0);
            }
        };
    }

    /**
     * Returns a progress bar for a download row. A bar that is passed in has its row re-added;
     * otherwise a new row is inflated, its bar is tagged with the callback, and its three text
     * views are tagged for lookup.
     */
    private ProgressBar addProgressBar(
            CacheManager.CacheManagerCallback pCallback, ProgressBar progressBar) {

        lay_dnl_jobs.setVisibility(View.VISIBLE);

        if (progressBar != null) {
            // Walks up from the bar through two parents to reach the row, which is added back into
            // the list.
            ViewGroup outter = (ViewGroup) ((ViewGroup) progressBar
                    .getParent()).getParent();
            ViewGroup father = (ViewGroup) outter.getParent();

            if (father != null) {
                lay_dnl_jobs.addView(father);
            }

            lay_dnl_jobs.invalidate();
            return progressBar;
        } else {
            LayoutInflater inflater = (LayoutInflater) InitActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a parent given, inflate attaches the row and returns lay_dnl_jobs itself, so
            // the lookups below search the whole list.
            LinearLayout rl_job_bars = (LinearLayout) inflater.inflate(
                    R.layout.cache_download_task_init, lay_dnl_jobs);
            progressBar = (ProgressBar) rl_job_bars
                    .findViewById(R.id.progress);
            // Giving the found views fresh ids means a later inflation's lookups by resource id
            // find only the new row's views.
            progressBar.setId(View.generateViewId());
            progressBar.setTag(pCallback);
            progressBar.setProgress(0);
            TextView progressZoom = (TextView) rl_job_bars
                    .findViewById(R.id.zoom);
            TextView progressPercent = (TextView) rl_job_bars
                    .findViewById(R.id.progress_percent);
            TextView progressNumber = (TextView) rl_job_bars
                    .findViewById(R.id.progress_number);

            progressPercent.setId(View.generateViewId());
            // Each text tag is a prefix plus the callback's string form, which ties the text view
            // to this bar.
            progressPercent.setTag("t1" + progressBar.getTag());
            progressPercent.setText("");
            progressNumber.setId(View.generateViewId());
            progressNumber.setTag("t2" + progressBar.getTag());
            progressNumber.setText("");
            progressZoom.setId(View.generateViewId());
            progressZoom.setTag("t3" + progressBar.getTag());
            progressZoom.setText("");

            return progressBar;
        }

    }

    /**
     * Finds the bar for this callback and shows its current percentage and count without changing
     * progress. It clears the zoom text and makes the bar visible; an unknown callback is ignored.
     */
    private void getProgressBar(CacheManager.CacheManagerCallback pCallback) {
        ProgressBar progressBar = null;

        synchronized (downloadTasks) {
            for (ProgressBar p : downloadTasks.keySet()) {
                if (((CacheManager.CacheManagerCallback) p.getTag())
                        .equals(pCallback)) {
                    progressBar = p;
                    break;
                }
            }
        }

        if (progressBar == null) {
            return;
        }

        int progress = progressBar.getProgress();
        int max = progressBar.getMax();
        // Before the tile count is set, the bar has its default maximum; progress 0 then shows 0%.
        String percentage = mProgressPercentFormat.format((double) progress
                / (double) max);
        SpannableString tempStr = new SpannableString(percentage);

        tempStr.setSpan(new StyleSpan(Typeface.BOLD), 0, tempStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The percent and count views sit next to the bar, under its parent.
        ViewGroup root = (ViewGroup) progressBar.getParent();
        ((TextView) root.findViewWithTag("t1" + progressBar.getTag()))
                .setText(tempStr);
        ((TextView) root.findViewWithTag("t2" + progressBar.getTag()))
                .setText(String.format(Locale.getDefault(),
                        mProgressNumberFormat, progress, max));

        // The zoom text is one level higher, under the bar's grandparent.
        ViewGroup root2 = (ViewGroup) root.getParent();
        ((TextView) root2.findViewWithTag("t3" + progressBar.getTag()))
                .setText("");

        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the bar's maximum to the tile count reported for the area; an unknown callback is
     * ignored.
     */
    private void getProgressBar(CacheManager.CacheManagerCallback pCallback,
                                int max) {
        ProgressBar progressBar = null;

        synchronized (downloadTasks) {
            for (ProgressBar p : downloadTasks.keySet()) {
                if (((CacheManager.CacheManagerCallback) p.getTag())
                        .equals(pCallback)) {
                    progressBar = p;
                    break;
                }
            }
        }

        if (progressBar == null) {
            return;
        }
        progressBar.setMax(max);
    }

    /**
     * Moves the bar to the reported progress and refreshes the percentage, the count and the zoom
     * text.
     */
    private void getProgressBar(CacheManager.CacheManagerCallback pCallback,
                                int progress, int zoomIt) {
        ProgressBar progressBar = null;

        synchronized (downloadTasks) {
            for (ProgressBar p : downloadTasks.keySet()) {
                if (((CacheManager.CacheManagerCallback) p.getTag())
                        .equals(pCallback)) {
                    progressBar = p;
                    break;
                }
            }
        }

        if (progressBar == null) {
            return;
        }
        progressBar.setProgress(progress);
        int max = progressBar.getMax();
        String percentage = mProgressPercentFormat.format((double) progress
                / (double) max);
        SpannableString tempStr = new SpannableString(percentage);

        tempStr.setSpan(new StyleSpan(Typeface.BOLD), 0, tempStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ViewGroup root = (ViewGroup) progressBar.getParent();
        ((TextView) root.findViewWithTag("t1" + progressBar.getTag()))
                .setText(tempStr);
        ((TextView) root.findViewWithTag("t2" + progressBar.getTag()))
                .setText(String.format(Locale.getDefault(),
                        mProgressNumberFormat, progress, max));

        // For example, zoom 2 shows the zoom label, two spaces, then "2/ 5".
        ViewGroup root2 = (ViewGroup) root.getParent();
        ((TextView) root2.findViewWithTag("t3" + progressBar.getTag()))
                .setText(getApplicationContext().getResources().getString(
                        R.string.map_getting_zoom)
                        + "  "
                        + String.format(Locale.getDefault(),
                        mProgressNumberFormat, zoomIt, MAX_INIT_ZOOM));
    }

    /**
     * Removes the bar's row from the list. When no download is left, it stops and releases the
     * manager, hides the list, restores the normal expiration, and marks storage as fine so the
     * next location fix can start the routing call.
     */
    private void removeProgressBar(CacheManager.CacheManagerCallback pCallback,
                                   int errors) {
        ProgressBar progressBar = null;

        synchronized (downloadTasks) {
            for (ProgressBar p : downloadTasks.keySet()) {
                if (((CacheManager.CacheManagerCallback) p.getTag())
                        .equals(pCallback)) {
                    progressBar = p;
                    break;
                }
            }

            if (progressBar != null) {
                ViewGroup rootP = (ViewGroup) progressBar.getParent();
                ViewGroup rootP2 = (ViewGroup) rootP.getParent();
                // Goes three parents up from the bar to the row that was added to lay_dnl_jobs,
                // then removes it.
                ViewGroup rootF = (ViewGroup) rootP2.getParent();
                rootP.removeAllViews();
                rootP2.removeAllViews();
                rootF.removeAllViews();
                lay_dnl_jobs.removeView(rootF);
                downloadTasks.remove(progressBar);
            }

            // An empty map means this was the last download, so the shared manager can be torn
            // down.
            if (downloadTasks.isEmpty()) {
                if (mgr != null) {
                    mgr.cancelAllJobs();
                    mgr.detach();

                }
                mgr = null;
                if (mTileSource != null) {
                    mTileSource.close();
                }
                lay_dnl_jobs.setVisibility(View.GONE);
                Configuration.getInstance().setExpirationExtendedDuration(2592000000L);
                // This ends the first-run storage step. onLocationChanged now starts the routing
                // call once connectivity is also fine.
                storageOK = true;
            }
        }

    }

    /**
     * Shows a message that only its OK button can close.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton(R.string.response_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        bld.setCancelable(false);

        bld.create().show();
    }

    /**
     * Exposed to the start-up page as injectedObject; only toString is callable from JavaScript,
     * and it returns the app_logo string.
     */
    class JsObject {
        @JavascriptInterface
        public String toString() {
            return getApplicationContext().getResources().getString(R.string.app_logo);
        }
    }
}
