/*
 * Holds the app's storage paths, tile cache limits, expiry durations, user agent, thread and queue
 * sizes, map tile count, GPS wait and hardware acceleration switch in plain fields. load replaces
 * every field from the preferences, falling back to the same defaults the constructor uses for
 * absent keys. save writes every field back. The getters and setters only touch the fields, so a
 * change reaches the preferences only when save is called, and a stored value reaches the getters
 * only after load.
 */
package com.evdara.vectrum.ua;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdara.vectrum.ua.utils.IConfigurationProvider;
import com.evdara.vectrum.ua.utils.StorageUtils;

import java.io.File;

/**
 * Settings kept under "vectrum." keys in the default SharedPreferences. A new instance holds the
 * defaults, which need no Context.
 */
public class ConfigurationProvider implements IConfigurationProvider {

    /**
     * load and save must use the same key and the same type for each setting. SharedPreferences
     * throws ClassCastException when, for example, getLong reads a key that was stored with
     * putInt.
     */
    private static final String KEY_BASE_PATH = "vectrum.basePath";
    private static final String KEY_CACHE_PATH = "vectrum.cachePath";
    private static final String KEY_CACHE_MAX_BYTES = "vectrum.cacheMaxBytes";
    private static final String KEY_CACHE_TRIM_BYTES = "vectrum.cacheTrimBytes";
    private static final String KEY_EXPIRATION_EXTENDED = "vectrum.expirationExtendedDuration";
    private static final String KEY_EXPIRATION_OVERRIDE = "vectrum.expirationOverrideDuration";
    private static final String KEY_USER_AGENT = "vectrum.userAgentValue";
    private static final String KEY_DOWNLOAD_THREADS = "vectrum.tileDownloadThreads";
    private static final String KEY_DOWNLOAD_QUEUE = "vectrum.tileDownloadMaxQueueSize";
    private static final String KEY_FILESYSTEM_THREADS = "vectrum.tileFileSystemThreads";
    private static final String KEY_FILESYSTEM_QUEUE = "vectrum.tileFileSystemMaxQueueSize";
    private static final String KEY_MAP_TILE_COUNT = "vectrum.cacheMapTileCount";
    private static final String KEY_GPS_WAIT = "vectrum.gpsWaitTime";
    private static final String KEY_HARDWARE_ACCELERATION = "vectrum.mapViewHardwareAccelerated";

    /**
     * These constants serve both as the constructor's values and as the fallbacks in load, so a
     * fresh instance and an empty preferences file give the same settings.
     */
    private static final long DEFAULT_CACHE_MAX_BYTES = 600000000L;
    // Below the maximum and above the 100,000,000 bytes that PreferenceActivity requires of a trim
    // size.
    private static final long DEFAULT_CACHE_TRIM_BYTES = 500000000L;
    // 30 days.
    private static final long DEFAULT_EXPIRATION_EXTENDED = 2592000000L;
    /**
     * The short settings are stored as ints and narrowed back with a cast on load.
     */
    private static final short DEFAULT_DOWNLOAD_THREADS = 2;
    private static final short DEFAULT_DOWNLOAD_QUEUE = 40;
    private static final short DEFAULT_FILESYSTEM_THREADS = 8;
    private static final short DEFAULT_FILESYSTEM_QUEUE = 40;
    private static final short DEFAULT_MAP_TILE_COUNT = 9;
    // PreferenceActivity accepts no less than 5000 ms.
    private static final long DEFAULT_GPS_WAIT = 20000L;
    // The vector map draws with OpenGL.
    private static final boolean DEFAULT_HARDWARE_ACCELERATION = true;

    /**
     * The tile cache folder is kept apart from the base path. It starts as the base path's
     * DATABASE_DIR folder but does not follow later changes of the base path.
     */
    private File vectrumBasePath;
    private File vectrumTileCache;
    private long tileFileSystemCacheMaxBytes;
    private long tileFileSystemCacheTrimBytes;
    private long expirationExtendedDuration;
    /**
     * Boxed so that null can mean no override. save removes its key for null, and load reads null
     * back when the key is absent.
     */
    private Long expirationOverrideDuration;
    private String userAgentValue;
    private short tileDownloadThreads;
    private short tileDownloadMaxQueueSize;
    private short tileFileSystemThreads;
    private short tileFileSystemMaxQueueSize;
    private short cacheMapTileCount;
    private long gpsWaitTime;
    private boolean mapViewHardwareAccelerated;

    public ConfigurationProvider() {
        // defaultBasePath is a static call, so the defaults are set without any Context.
        vectrumBasePath = defaultBasePath();
        vectrumTileCache = new File(vectrumBasePath, Utility.DATABASE_DIR);
        tileFileSystemCacheMaxBytes = DEFAULT_CACHE_MAX_BYTES;
        tileFileSystemCacheTrimBytes = DEFAULT_CACHE_TRIM_BYTES;
        expirationExtendedDuration = DEFAULT_EXPIRATION_EXTENDED;
        expirationOverrideDuration = null;
        userAgentValue = Utility.USER_AGENT;
        tileDownloadThreads = DEFAULT_DOWNLOAD_THREADS;
        tileDownloadMaxQueueSize = DEFAULT_DOWNLOAD_QUEUE;
        tileFileSystemThreads = DEFAULT_FILESYSTEM_THREADS;
        tileFileSystemMaxQueueSize = DEFAULT_FILESYSTEM_QUEUE;
        cacheMapTileCount = DEFAULT_MAP_TILE_COUNT;
        gpsWaitTime = DEFAULT_GPS_WAIT;
        mapViewHardwareAccelerated = DEFAULT_HARDWARE_ACCELERATION;
    }

    /**
     * The app's folder on the shared storage, the same folder the storage choosers offer as public
     * storage. It does not exist until a chooser creates it, so a first run is sent to the
     * preferences to pick a storage.
     */
    private static File defaultBasePath() {
        return new File(StorageUtils.getStorage(), "com.evdara.vectrum.ua");
    }

    @Override
    public void load(Context ctx, SharedPreferences prefs) {
        // getString returns the default only when the key is missing, so a stored path is used as
        // it is.
        String base = prefs.getString(KEY_BASE_PATH, null);
        vectrumBasePath = (base != null) ? new File(base) : defaultBasePath();
        String cache = prefs.getString(KEY_CACHE_PATH, null);
        // Without a stored cache path the tile cache is the base path's "tiles" folder.
        vectrumTileCache = (cache != null) ? new File(cache) : new File(vectrumBasePath, Utility.DATABASE_DIR);
        tileFileSystemCacheMaxBytes = prefs.getLong(KEY_CACHE_MAX_BYTES, DEFAULT_CACHE_MAX_BYTES);
        tileFileSystemCacheTrimBytes = prefs.getLong(KEY_CACHE_TRIM_BYTES, DEFAULT_CACHE_TRIM_BYTES);
        expirationExtendedDuration = prefs.getLong(KEY_EXPIRATION_EXTENDED, DEFAULT_EXPIRATION_EXTENDED);
        // contains is checked first because getLong needs a primitive default. The 0 passed there
        // is not returned, because the key is known to exist.
        expirationOverrideDuration = prefs.contains(KEY_EXPIRATION_OVERRIDE) ? prefs.getLong(KEY_EXPIRATION_OVERRIDE, 0) : null;
        userAgentValue = prefs.getString(KEY_USER_AGENT, Utility.USER_AGENT);
        // An int outside the short range wraps when cast: a stored 40000 loads as -25536.
        tileDownloadThreads = (short) prefs.getInt(KEY_DOWNLOAD_THREADS, DEFAULT_DOWNLOAD_THREADS);
        tileDownloadMaxQueueSize = (short) prefs.getInt(KEY_DOWNLOAD_QUEUE, DEFAULT_DOWNLOAD_QUEUE);
        tileFileSystemThreads = (short) prefs.getInt(KEY_FILESYSTEM_THREADS, DEFAULT_FILESYSTEM_THREADS);
        tileFileSystemMaxQueueSize = (short) prefs.getInt(KEY_FILESYSTEM_QUEUE, DEFAULT_FILESYSTEM_QUEUE);
        cacheMapTileCount = (short) prefs.getInt(KEY_MAP_TILE_COUNT, DEFAULT_MAP_TILE_COUNT);
        gpsWaitTime = prefs.getLong(KEY_GPS_WAIT, DEFAULT_GPS_WAIT);
        mapViewHardwareAccelerated = prefs.getBoolean(KEY_HARDWARE_ACCELERATION, DEFAULT_HARDWARE_ACCELERATION);
    }

    @Override
    public void save(Context ctx, SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_BASE_PATH, vectrumBasePath.getAbsolutePath());
        // A tile cache set to null is stored as absent, so the next load falls back to the default.
        if (vectrumTileCache != null)
            edit.putString(KEY_CACHE_PATH, vectrumTileCache.getAbsolutePath());
        else
            edit.remove(KEY_CACHE_PATH);
        edit.putLong(KEY_CACHE_MAX_BYTES, tileFileSystemCacheMaxBytes);
        edit.putLong(KEY_CACHE_TRIM_BYTES, tileFileSystemCacheTrimBytes);
        edit.putLong(KEY_EXPIRATION_EXTENDED, expirationExtendedDuration);
        if (expirationOverrideDuration != null)
            edit.putLong(KEY_EXPIRATION_OVERRIDE, expirationOverrideDuration);
        else
            edit.remove(KEY_EXPIRATION_OVERRIDE);
        edit.putString(KEY_USER_AGENT, userAgentValue);
        edit.putInt(KEY_DOWNLOAD_THREADS, tileDownloadThreads);
        edit.putInt(KEY_DOWNLOAD_QUEUE, tileDownloadMaxQueueSize);
        edit.putInt(KEY_FILESYSTEM_THREADS, tileFileSystemThreads);
        edit.putInt(KEY_FILESYSTEM_QUEUE, tileFileSystemMaxQueueSize);
        edit.putInt(KEY_MAP_TILE_COUNT, cacheMapTileCount);
        edit.putLong(KEY_GPS_WAIT, gpsWaitTime);
        edit.putBoolean(KEY_HARDWARE_ACCELERATION, mapViewHardwareAccelerated);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so a following load already sees the new values.
        edit.apply();
    }

    @Override
    public File getVectrumBasePath() {
        return vectrumBasePath;
    }

    @Override
    public void setVectrumBasePath(File path) {
        // Only the base path changes here. getVectrumTileCache keeps returning the earlier folder
        // until setVectrumTileCache, or a load without a stored cache path, changes it.
        vectrumBasePath = path;
    }

    @Override
    public File getVectrumTileCache() {
        // MainActivity and CacheManager both open the DATABASE_FILENAME file in this folder.
        // Changing it moves where tiles and groups are read and written the next time they open
        // the file.
        return vectrumTileCache;
    }

    @Override
    public void setVectrumTileCache(File path) {
        vectrumTileCache = path;
    }

    @Override
    public long getTileFileSystemCacheMaxBytes() {
        // MainActivity and CacheManager pass this value to TileCache.setCacheSize when they open a
        // cache, so a change applies to caches opened afterwards.
        return tileFileSystemCacheMaxBytes;
    }

    @Override
    public void setTileFileSystemCacheMaxBytes(long bytes) {
        tileFileSystemCacheMaxBytes = bytes;
    }

    @Override
    public long getTileFileSystemCacheTrimBytes() {
        return tileFileSystemCacheTrimBytes;
    }

    @Override
    public void setTileFileSystemCacheTrimBytes(long bytes) {
        tileFileSystemCacheTrimBytes = bytes;
    }

    @Override
    public long getExpirationExtendedDuration() {
        return expirationExtendedDuration;
    }

    @Override
    public void setExpirationExtendedDuration(long duration) {
        expirationExtendedDuration = duration;
    }

    @Override
    public Long getExpirationOverrideDuration() {
        // null when no override is stored or set.
        return expirationOverrideDuration;
    }

    @Override
    public void setExpirationOverrideDuration(Long duration) {
        expirationOverrideDuration = duration;
    }

    @Override
    public String getUserAgentValue() {
        return userAgentValue;
    }

    @Override
    public void setUserAgentValue(String userAgentValue) {
        this.userAgentValue = userAgentValue;
    }

    @Override
    public short getTileDownloadThreads() {
        return tileDownloadThreads;
    }

    @Override
    public void setTileDownloadThreads(short threads) {
        tileDownloadThreads = threads;
    }

    @Override
    public short getTileDownloadMaxQueueSize() {
        return tileDownloadMaxQueueSize;
    }

    @Override
    public void setTileDownloadMaxQueueSize(short size) {
        tileDownloadMaxQueueSize = size;
    }

    @Override
    public short getTileFileSystemThreads() {
        return tileFileSystemThreads;
    }

    @Override
    public void setTileFileSystemThreads(short threads) {
        tileFileSystemThreads = threads;
    }

    @Override
    public short getTileFileSystemMaxQueueSize() {
        return tileFileSystemMaxQueueSize;
    }

    @Override
    public void setTileFileSystemMaxQueueSize(short size) {
        tileFileSystemMaxQueueSize = size;
    }

    @Override
    public short getCacheMapTileCount() {
        return cacheMapTileCount;
    }

    @Override
    public void setCacheMapTileCount(short count) {
        cacheMapTileCount = count;
    }

    @Override
    public long getGpsWaitTime() {
        return gpsWaitTime;
    }

    @Override
    public void setGpsWaitTime(long millis) {
        // In milliseconds, like the default of 20000.
        gpsWaitTime = millis;
    }

    @Override
    public boolean isMapViewHardwareAccelerated() {
        return mapViewHardwareAccelerated;
    }

    @Override
    public void setMapViewHardwareAccelerated(boolean accelerated) {
        mapViewHardwareAccelerated = accelerated;
    }
}
