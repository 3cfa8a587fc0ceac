package org.oscim.android.cache;

/**
 * Stand-in for the map library fork's cache metrics (org.oscim.android.cache.Counters, not in the
 * served vtm-android). Plain process-wide counters: TileCache and UrlTileDataSource raise them,
 * CacheContentActivity shows them.
 */
public class Counters {

    /** OutOfMemoryError while decoding a tile. */
    public static int countOOM = 0;

    /** Tile found in the tile cache. */
    public static int fileCacheHit = 0;

    /** Tile not in the tile cache, or expired there. */
    public static int fileCacheMiss = 0;

    /** OutOfMemoryError while reading a tile from the tile cache. */
    public static int fileCacheOOM = 0;

    /** Tile that could not be written to the tile cache. */
    public static int fileCacheSaveErrors = 0;

    /** Tile download that failed (HTTP or network error). */
    public static int tileDownloadErrors = 0;

}
