package com.evdara.vectrum.ua;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evdara.vectrum.stubs.StubServer;
import com.evdara.vectrum.ua.utils.Configuration;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the tests share: the server stand-in, a cache folder with vectrum.db, the main looper run
 * until something happens, a location fix, and MainActivity's start behind the licence gate.
 */
final class TestSupport {
    static final String SERVER = StubServer.start();

    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Points the settings at a fresh base folder (cache max 1 MB, so the free-space check passes on
     * any disk) and loads them; with tiles set, creates base/tiles, and with a database, vectrum.db.
     */
    static File useCache(boolean tiles, boolean database) {
        File base = new File(context().getFilesDir(), "base");
        File cache = new File(base, Utility.DATABASE_DIR);
        if (tiles)
            cache.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("vectrum.basePath", base.getAbsolutePath())
                .putLong("vectrum.cacheMaxBytes", 1000000L)
                .putLong("vectrum.cacheTrimBytes", 900000L).commit();
        Configuration.setConfigurationProvider(null);
        Configuration.getInstance().load(context(), PreferenceManager.getDefaultSharedPreferences(context()));
        if (database)
            new GroupsCache(context(), null, new File(cache, Utility.DATABASE_FILENAME).getAbsolutePath()).dispose();
        return cache;
    }

    /**
     * Saves the named groups, as the groups server gives them, as favourites in vectrum.db.
     */
    static void favourites(String... names) throws Exception {
        JSONObject answer = post("/vgroups/smart/getgroups", "FILTER=" + java.net.URLEncoder.encode(String.join("#", names), "UTF-8"));
        JSONArray groups = answer.getJSONArray("GROUPS");
        GroupsCache cache = new GroupsCache(context(), null,
                new File(Configuration.getInstance().getVectrumTileCache(), Utility.DATABASE_FILENAME).getAbsolutePath());
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            group.put("ustatus", "Allowed");
            cache.saveGroup(group.getString("name"), group);
        }
        cache.dispose();
    }

    /** A form POST to the stand-in with the app's key, for test set-up. */
    static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("AUTH=com.evdara.vectrum&" + form).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** MainActivity's start as InitActivity.startMain makes it, with a token (behind the gate). */
    static Intent mainIntent() {
        Intent intent = new Intent(context(), MainActivity.class);
        intent.putExtra("com.evdara.vectrum.AUTH_SERVER", SERVER);
        intent.putExtra("com.evdara.vectrum.LOC_SERVER", SERVER);
        intent.putExtra("com.evdara.vectrum.ITINERARY_SERVER", SERVER);
        intent.putExtra("com.evdara.vectrum.GROUPS_SERVER", SERVER);
        intent.putExtra("AUTH_TOKEN", "test-token");
        intent.putExtra("EMAIL", "user@example.com");
        intent.putExtra("LOCATION", location(50.45, 30.52));
        return intent;
    }

    /**
     * Creates and starts GEOLocator, and hands its binder to the next bindService, as the system
     * would (Robolectric binds no service by itself).
     */
    static ServiceController<GEOLocator> service() {
        ServiceController<GEOLocator> service = Robolectric.buildService(GEOLocator.class).create().startCommand(0, 1);
        Intent intent = new Intent(context(), GEOLocator.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(context(), GEOLocator.class), service.get().onBind(intent));
        return service;
    }

    /** Tells the network receivers that a network is up, as the system does when they register. */
    static void online() {
        context().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    static void fix(double lat, double lon) {
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(lat, lon));
    }

    /**
     * Runs the main looper (and its clock) until the condition holds; answers from the stand-in
     * arrive on other threads meanwhile. Fails after the given seconds.
     */
    static void idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + seconds + " s");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
