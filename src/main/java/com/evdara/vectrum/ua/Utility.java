/*
 * Gathers the app's shared constants in one class of static members. They cover request codes, the
 * keys and status strings passed between screens and services, and relative service paths. There
 * are also tables that link layer and tile source class names to priorities, classes and base
 * addresses, plus the product ids. Alongside them sit two blank-string checks and a formatter that
 * turns a millisecond duration into a short "d", "h" or "m" label. The maps and list are filled
 * once, in static blocks, when the class is first loaded.
 */
package com.evdara.vectrum.ua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.oscim.tiling.source.geojson.NextzenGeojsonTileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public final class Utility {

    public static final boolean LOG_ON = true;
    public static final String USER_AGENT = "com.evdara.vectrum.ua";
    public static final String DATABASE_FILENAME = "vectrum.db";
    public static final String DATABASE_DIR = "tiles";
    public static final long DB_VERSION = 6;
    public static final String LOG_TAG = "vectrum_log";
    public static final String FIRST_RUN = "FIRST_RUN";
    public static final String CONFIG_ERRORS = "CONFIG_ERRORS";
    public static final String NONE = "NONE";
    public static final String VECTRUM_CRASH_LOG = "vectrumg_crash.log";
    public static final int TTL = 10;

    //Request codes
    static final int REQ_CODE_INTRO_ABOUT = 100;
    /**
     * Every request code here and in the payment block below is distinct, so a code returned with
     * an activity result points to a single caller.
     */
    static final int REQ_CODE_CRED = 101;
    static final int REQ_CODE_MAIN = 102;
    static final int REQ_CODE_PARK = 104;
    static final int REQ_CODE_PREFS = 105;
    static final int REQ_CODE_HELP = 106;
    static final int REQ_CODE_LIC = 107;
    static final int FILE_SELECT_CODE = 108;
    static final int REQ_LOCATION_PERMISSION = 10001;

    static final String UNAUTHORIZED = "UNAUTHORIZED";
    static final String ALLOWED = "ALLOWED";
    static final String INVALID_ADDR = "INVALID_ADDR";
    static final String FOUND = "FOUND";
    static final String MODE_INIT = "MODE_INIT", MODE_MENU = "MODE_MENU";
    static final String PRIVATE = "PRIVATE";

    //Google IDs
    static final String WAITING = "com.evdara.vectrum.WAITING";
    static final String SERVER_CLIENT_ID="YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    static final String USER_PAYLOAD="USER_PAYLOAD";
    static final String REGISTERED="REGISTERED";
    static final String VERIFIED="VERIFIED";
    static final String OK="OK";
    static final String TESTMODE="TEST_MODE";
    static final String EXTRA_LIMIT_DEVICE="EXTRA_LIMIT_DEVICE";
    static final String INVALIDATED="INVALIDATED";
    //Sub levels
    static final String EXPIRED="EXPIRED";
    static final String SUSPENDED="SUSPENDED";
    static final String REMOVED="REMOVED";
    static final String EXPIRE_IN="EXPIRE_IN";
    static final String PARSED="PARSED";
    static final String STATUS="STATUS";
    static final String REASON="REASON";
    //Location
    static final String LOCATION="LOCATION";
    //Groups
    static final String GROUPS="GROUPS";
    static final String PATHS="PATHS";
    static final String SERVER_ERROR ="SERVER_ERROR";
    static final String PAYLOAD_NOT_FOUND="PAYLOAD_NOT_FOUND";
    static final String FILE_NOT_FOUND="FILE_NOT_FOUND";
    static final String MAPS_OFFLINE_MODE ="MAPS_OFFLINE_MODE";
    static final String DATA_OFFLINE_MODE ="DATA_OFFLINE_MODE";
    static final String UNKNOWN="UNKNOWN";
    static final String JOINT="JOINT";
    static final String REFUSED="REFUSED";
    static final String MAPS_MYLOCATION_ON ="MAPS_MYLOCATION_ON";
    /**
     * Each service path begins with a slash and carries no host, so it works only once joined to a
     * base address; apart from routing, those bases are not held in this class.
     */
    static final String GETTIME_SERVICE="/VectrumG_Loc/getservertime",AUTH_SERVICE="/VectrumG_Auth/auth",VERIFY_SERVICE="/VectrumG_Auth/verify",GETGROUPS_SERVICE="/vgroups/smart/getgroups",GETGROUPSBB_SERVICE="/vgroups/smart/getgroupsbb",JOINGROUP_SERVICE="/vgroups/smart/joingroup",GETPATHS_SERVICE="/vgroups/smart/getpaths",GETPATHSBB_SERVICE="/vgroups/smart/getpathsbb",GETFAVORITES_SERVICE="/vgroups/smart/getfavorites",UPDATE_SERVICE="/vgroups/smart/updatefavorites";
    static final String GETALERTS_SERVICE="/VectrumG_Loc/getalerts",GETALERTSBB_SERVICE="/VectrumG_Loc/getalertsbb",GETDYNDATABB_SERVICE="/VectrumG_Dyn/getdyndatabb";
    static final String UPDATEALERT_SERVICE="/VectrumG_Loc/updatealert",UPDATEDYNDATA_SERVICE="/VectrumG_Dyn/updatedyndata";
    /**
     * Unlike the other services, routing has its base address fixed here, and ROUTE_SERVICE is
     * appended to it. The system property vectrum.router points it elsewhere (the server stand-in).
     */
    static final String  ROUTE_SERVER = System.getProperty("vectrum.router", "https://router.maps.example:9443");
    static final String  ROUTE_SERVICE = "/VectrumG_Router/route";
    static final String REGALERT_SERVICE="/VectrumG_Loc/regalert";
    static final String ITINERARY_SERVICE="/VectrumG_Navi/getnavi";
    static final String GROUPS_SERVER="com.evdara.vectrum.GROUPS_SERVER";
    static final String ITINERARY_SERVER="com.evdara.vectrum.ITINERARY_SERVER";
    static final String LOC_SERVER="com.evdara.vectrum.LOC_SERVER";
    static final String AUTH_MODE="com.evdara.vectrum.AUTH_MODE";
    static final String AUTH_SERVER="com.evdara.vectrum.AUTH_SERVER";
    static final String AUTH_TOKEN="AUTH_TOKEN";
    static final String CALL_GROUPS_EXP="GROUP_EXP", CALL_GROUPS_IMP="GROUP_IMP";
    static final String CALL_PROVIDER_EXP="PROVIDER_EXP", CALL_PROVIDER_IMP="PROVIDER_IMP";
    static final String CALL_GROUPS_MODE="com.evdara.vectrum.CALL_GROUPS_MODE";
    static final String CALL_PROVIDER_MODE="com.evdara.vectrum.CALL_PROVIDER_MODE";
    static final String P_UID="UID",P_PRODUCT="PRODUCT",P_AUTH="AUTH",P_PAYLOAD="PAYLOAD",P_SIGNATURE="SIGNATURE",P_ACCOUNT="ACCOUNT",P_PURCHASE_DATA="PURCHASE_DATA",P_PRIMARYKEYS="PRIMARYKEYS",P_UID_TOKEN="UID_TOKEN";
    static final String PRODUCT_NOT_FOUND="PRODUCT_NOT_FOUND";
    static final String CREATEDUSER="CREATEDUSER";
    /**
     * P_ADDRESS holds the same text, "ADDRESS", as the ADDRESS constant further down, so wherever
     * either is used as a key, both name the same entry.
     */
    static final String P_LATITUDE="LATITUDE",P_LONGITUDE="LONGITUDE",P_COUNTRY_CODE="COUNTRY_CODE",P_STREET_ADDR="STREET_ADDR",P_COUNTRY="COUNTRY",P_CITY="CITY",P_ADDRESS="ADDRESS",P_ZIP_CODE="ZIP_CODE",P_FULL_ADDR="FULL_ADDR",P_STREET_LAT="STREET_LAT",P_STREET_LON="STREET_LON";
    static final String P_RLIMIT="RLIMIT";
    static final String P_LOCALE="LOCALE",P_ANDROID_ID="ANDROID_ID",P_COMMENT="COMMENT";
    static final String P_EMAIL="EMAIL",P_PERIMETER="PERIMETER",P_DEGBBOX="DEGBBOX",P_VEHICLE="VEHICLE",P_KIND="KIND",P_FILTER="FILTER",P_CRITERIA="CRITERIA";
    static final String P_ALERTID="ALERTID",P_ALERTSTATUS="ALERTSTATUS",P_ALERTDATA="ALERTDATA",P_ALERTDELAY="ALERTDELAY",P_ALERTORIGIN="ALERTORIGIN",P_PATHORIGIN="PATHORIGIN";
    static final String P_MEGAPOLIS="MEGAPOLIS";
    static final String SVH_LINE="SVH_LINE",SVH_AREA="SVH_AREA",SVH_OUTLINE="SVH_OUTLINE";
    static final String SERVER_TIME="SERVER_TIME";
    static final String P_GROUPID="GROUPID";
    static final String UPDATED="UPDATED";
    static final String T_LATITUDE="TLATITUDE";
    static final String T_LONGITUDE="TLONGITUDE";
    static final String DEF_TILESOURCE="DEF_TILESOURCE";
    static final String DEF_TILESOURCE_FILES="DEF_TILESOURCE_FILES";
    static final String CHECKED="CHECKED";
    //Maps
    public static final Map<String, Integer> baselayerPriority = new LinkedHashMap<String, Integer>();
    static {
        baselayerPriority.put("BitmapTileLayer", 1);
        baselayerPriority.put("VectorTileLayer", 2);
        baselayerPriority.put("S3DBTileLayer", 3);
        baselayerPriority.put("MapScaleBarLayer", 4);
        baselayerPriority.put("LocationLayer", 5);
        baselayerPriority.put("PolygonLayer", 6);
        baselayerPriority.put("PathLayer", 7);
        baselayerPriority.put("LabelLayer", 8);
        baselayerPriority.put("ItemizedLayer", 9);
    }
    /**
     * Base address per tile source class. A map file source has no remote address and is marked
     * with "file" instead. The system property vectrum.tiles points the default source elsewhere.
     */
    public static final HashMap<Class<?>, String> tileSources = new HashMap<>();
    static {
        // The property is read once at class load; with it unset, the Nextzen source maps to the
        // built-in base address.
        tileSources.put(NextzenGeojsonTileSource.class, System.getProperty("vectrum.tiles", "https://tile.nextzen.org/tilezen/vector/v1/all"));
        tileSources.put(MapFileTileSource.class, "file");
    }
    /**
     * Turns a stored class name back into its class. Each key equals the simple name of its class,
     * so getSimpleName round-trips: "MapFileTileSource" gives MapFileTileSource.class, and
     * tileSources then gives "file". An unknown name returns null.
     */
    public static final HashMap<String, Class<?>> tileSourcesTable = new HashMap<>();
    static {
        tileSourcesTable.put("NextzenGeojsonTileSource", NextzenGeojsonTileSource.class);
        tileSourcesTable.put("MapFileTileSource", MapFileTileSource.class);
    }
    /**
     * The default is a key in both tables: tileSources.get(DEFAULT_TILESOURCE) gives the
     * vectrum.tiles base, and its simple name finds it again in tileSourcesTable.
     */
    public static final Class<?> DEFAULT_TILESOURCE = NextzenGeojsonTileSource.class;

    static final String SEC_ALERT="com.evdara.vectrum.securityalert";
    static final String PENDING_PURCHASE="com.evdara.vectrum.PENDING";
    static final String FIND_TAG="com.evdara.vectrum.main_tag", GEO_TAG="com.evdara.vectrum.locservice", FAV_PROVIDERS="com.evdara.vectrum.FAV_PROVIDERS", FORCE_RESTART ="FORCE_RESTART", DEF_PROVIDER="com.evdara.vectrum.DEF_PROVIDER";
    static final String DUPLICATE_REMOVED="DUPLICATE_REMOVED", DUPLICATE_NOT_FOUND="DUPLICATE_NOT_FOUND";
    static final String ITINERARY="ITINERARY", AUTO_STYLE="AUTO_STYLE", DEF_THEME="DEF_THEME", DB_ERROR="DB_ERROR";
    static final String ADDRESS="ADDRESS";

    //Payment
    static final int REQUEST_CODE_SIGNIN = 10002;
    static final int REQUEST_CODE_BILLING = 10003;
    static final int REQUEST_CODE_GOOGLEPS = 10004;
    static final int REQUEST_CODE_SETTINGS = 10005;
    static final int REQUEST_CODE_PROVIDER = 10006;
    static final int REQUEST_CODE_GEOLOCATOR = 10007;
    /**
     * Kept in the order added, so index 0 is "sub_0" and index 3 is "sub_100"; list position and
     * the number in the id are not the same.
     */
    static final ArrayList<String> PRODUCTS = new ArrayList<String>();
    static {
        PRODUCTS.add("sub_0");
        PRODUCTS.add("sub_1");
        PRODUCTS.add("sub_2");
        PRODUCTS.add("sub_100");
    }

    static boolean isNotNull(String string){
        // trim strips leading and trailing whitespace, so null, "" and "   " all give false while
        // " a " gives true; isNull returns the exact opposite for every input.
        return ((string!=null)&&(string.trim().length()>0));
    }

    static boolean isNull(String string){
        return ((string==null)||(string.trim().length()==0));
    }

    // Formats a duration in days, falling back to hours, then minutes
    public static String formatTTL(long ttl){
        String ttlf = DurationFormatUtils.formatDuration(ttl, "d") + "d";
        if ("0d".equals(ttlf)) {
            // Reached only when ttl is under one day, so the hour count here is at most 23.
            // Likewise, at the minute step ttl is under one hour, so the count is at most 59.
            ttlf = DurationFormatUtils.formatDuration(ttl, "H") + "h";
            if ("0h".equals(ttlf))
                ttlf = DurationFormatUtils.formatDuration(ttl, "m") + "m";
        }
        return ttlf;
    }

}
