package org.oscim.android.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdara.vectrum.ua.utils.Configuration;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map library fork's tile cache (replaces vtm-android's
 * org.oscim.android.cache.TileCache). Tiles live in the "tiles" table of the given SQLite file
 * (vectrum.db), one row per source name and tile, each row keeping the time it expires: the time
 * it was written plus Configuration's expiration override when one is set, else its extended
 * duration. An expired tile counts as a miss. Hits, misses and failed writes are counted in
 * Counters.
 */
public class TileCache implements ITileCache {

    static final String TABLE_NAME = "tiles";
    static final String COLUMN_SOURCE = "source";
    static final String COLUMN_TIME = "time";
    static final String COLUMN_EXPIRES = "expires";
    static final String COLUMN_DATA = "data";

    private static final String SCHEMA = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, "
            + COLUMN_SOURCE + " VARCHAR NOT NULL, "
            + COLUMN_TIME + " LONG NOT NULL, "
            + COLUMN_EXPIRES + " LONG NOT NULL, "
            + COLUMN_DATA + " BLOB, "
            + "PRIMARY KEY(" + COLUMN_SOURCE + ", z, x, y));";

    private static final String QUERY_TILE = "SELECT " + COLUMN_DATA + " FROM " + TABLE_NAME
            + " WHERE " + COLUMN_SOURCE + "=? AND z=? AND x=? AND y=? AND " + COLUMN_EXPIRES + ">?";

    private static final String INSERT_TILE = "INSERT OR REPLACE INTO " + TABLE_NAME
            + " (x, y, z, " + COLUMN_SOURCE + ", " + COLUMN_TIME + ", " + COLUMN_EXPIRES + ", "
            + COLUMN_DATA + ") VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Size checks run at most this often, as in DataCache.
     */
    private static final long SIZE_CHECK_INTERVAL = 5 * 60 * 1000;

    private final File mFile;
    private final SQLiteDatabase mDatabase;
    private String mSource = "default";
    private long mMaxCacheSize = 0;
    private long mLastSizeCheck = 0;

    /**
     * One source and its row count, as getSources lists them.
     */
    public static class SourceCount {
        public long rowCount = 0;
        public String source = null;
    }

    /**
     * @param cacheDirectory unused: every caller passes null
     * @param dbName         path of the database file
     */
    public TileCache(Context context, String cacheDirectory, String dbName) {
        mFile = new File(dbName);
        mDatabase = SQLiteDatabase.openOrCreateDatabase(mFile, null);
        mDatabase.execSQL(SCHEMA);
    }

    /**
     * The source name written with every tile and looked up by getTile. UrlTileDataSource sets
     * it to its tile source's simple class name.
     */
    public void setSource(String source) {
        mSource = source;
    }

    public void dispose() {
        if (mDatabase.isOpen())
            mDatabase.close();
    }

    @Override
    public TileWriter writeTile(Tile tile) {
        return new CacheTileWriter(tile, new ByteArrayOutputStream(32 * 1024));
    }

    @Override
    public synchronized TileReader getTile(Tile tile) {
        String[] args = {mSource, String.valueOf(tile.zoomLevel), String.valueOf(tile.tileX),
                String.valueOf(tile.tileY), String.valueOf(System.currentTimeMillis())};
        byte[] bytes = null;
        try {
            Cursor c = mDatabase.rawQuery(QUERY_TILE, args);
            if (c.moveToFirst())
                bytes = c.getBlob(0);
            c.close();
        } catch (OutOfMemoryError e) {
            Counters.fileCacheOOM++;
            return null;
        } catch (Exception e) {
            bytes = null;
        }
        if (bytes == null) {
            Counters.fileCacheMiss++;
            return null;
        }
        Counters.fileCacheHit++;
        return new CacheTileReader(tile, new ByteArrayInputStream(bytes));
    }

    /**
     * Stores the bytes of one tile under the current source name, replacing an older copy.
     */
    private synchronized void saveTile(Tile tile, ByteArrayOutputStream data, boolean success) {
        if (!success)
            return;
        long now = System.currentTimeMillis();
        Long override = Configuration.getInstance().getExpirationOverrideDuration();
        long expires = now + (override != null ? override
                : Configuration.getInstance().getExpirationExtendedDuration());
        try {
            mDatabase.execSQL(INSERT_TILE, new Object[]{tile.tileX, tile.tileY, (int) tile.zoomLevel,
                    mSource, now, expires, data.toByteArray()});
        } catch (Exception e) {
            Counters.fileCacheSaveErrors++;
            return;
        }
        checkSize(now);
    }

    @Override
    public void setCacheSize(long size) {
        mMaxCacheSize = size;
    }

    /**
     * When the file has grown past the cache size, removes the expired tiles and then the oldest
     * ones until the tiles hold no more than Configuration's trim size.
     */
    private void checkSize(long now) {
        if (mMaxCacheSize <= 0 || now < mLastSizeCheck + SIZE_CHECK_INTERVAL)
            return;
        mLastSizeCheck = now;
        if (mFile.length() <= mMaxCacheSize)
            return;
        mDatabase.delete(TABLE_NAME, COLUMN_EXPIRES + " <= ?", new String[]{String.valueOf(now)});
        long target = Math.min(Configuration.getInstance().getTileFileSystemCacheTrimBytes(), mMaxCacheSize);
        long excess = queryLong("SELECT total(length(" + COLUMN_DATA + ")) FROM " + TABLE_NAME, null) - target;
        if (excess <= 0)
            return;
        long cutoff = -1;
        Cursor c = mDatabase.rawQuery("SELECT " + COLUMN_TIME + ", length(" + COLUMN_DATA + ") FROM "
                + TABLE_NAME + " ORDER BY " + COLUMN_TIME, null);
        while (excess > 0 && c.moveToNext()) {
            cutoff = c.getLong(0);
            excess -= c.getLong(1);
        }
        c.close();
        if (cutoff >= 0)
            mDatabase.delete(TABLE_NAME, COLUMN_TIME + " <= ?", new String[]{String.valueOf(cutoff)});
    }

    private long queryLong(String sql, String[] args) {
        long result = 0;
        Cursor c = mDatabase.rawQuery(sql, args);
        if (c.moveToFirst())
            result = c.getLong(0);
        c.close();
        return result;
    }

    /**
     * Every source name in the table with its number of tiles, by name.
     */
    public List<SourceCount> getSources() {
        List<SourceCount> list = new ArrayList<>();
        if (!mDatabase.isOpen())
            return list;
        Cursor c = mDatabase.rawQuery("SELECT " + COLUMN_SOURCE + ", count(*) FROM " + TABLE_NAME
                + " GROUP BY " + COLUMN_SOURCE + " ORDER BY " + COLUMN_SOURCE, null);
        while (c.moveToNext()) {
            SourceCount sc = new SourceCount();
            sc.source = c.getString(0);
            sc.rowCount = c.getLong(1);
            list.add(sc);
        }
        c.close();
        return list;
    }

    /**
     * Number of tiles, of every source, whose expiry has passed.
     */
    public long getRowCountExpired() {
        if (!mDatabase.isOpen())
            return 0;
        return queryLong("SELECT count(*) FROM " + TABLE_NAME + " WHERE " + COLUMN_EXPIRES + " <= ?",
                new String[]{String.valueOf(System.currentTimeMillis())});
    }

    public long getDBfileSize() {
        return mFile.length();
    }

    public boolean purgeCacheExpired() {
        if (!mDatabase.isOpen())
            return false;
        mDatabase.delete(TABLE_NAME, COLUMN_EXPIRES + " <= ?",
                new String[]{String.valueOf(System.currentTimeMillis())});
        return true;
    }

    public boolean purgeCache() {
        if (!mDatabase.isOpen())
            return false;
        mDatabase.delete(TABLE_NAME, null, null);
        return true;
    }

    public boolean purgeCache(String source) {
        if (!mDatabase.isOpen())
            return false;
        mDatabase.delete(TABLE_NAME, COLUMN_SOURCE + " = ?", new String[]{source});
        return true;
    }

    class CacheTileReader implements TileReader {
        final InputStream mInputStream;
        final Tile mTile;

        CacheTileReader(Tile tile, InputStream is) {
            mTile = tile;
            mInputStream = is;
        }

        @Override
        public Tile getTile() {
            return mTile;
        }

        @Override
        public InputStream getInputStream() {
            return mInputStream;
        }
    }

    class CacheTileWriter implements TileWriter {
        final ByteArrayOutputStream mOutputStream;
        final Tile mTile;

        CacheTileWriter(Tile tile, ByteArrayOutputStream os) {
            mTile = tile;
            mOutputStream = os;
        }

        @Override
        public Tile getTile() {
            return mTile;
        }

        @Override
        public OutputStream getOutputStream() {
            return mOutputStream;
        }

        @Override
        public void complete(boolean success) {
            saveTile(mTile, mOutputStream, success);
        }
    }
}
