/*
 * Fetches every tile of a bounding box, over a range of zoom levels, through a tile source whose
 * cache is a TileCache opened on the database file in the configured tile cache folder. Each
 * download runs on its own CacheManagerTask thread. The thread first counts the tiles, then
 * queries them one by one, and posts the start, the total, each tile and the outcome to the main
 * looper. The manager keeps the tasks it started so that cancelAllJobs can raise each task's
 * cancelled flag. detach cancels the tasks, drops the posts still queued and disposes the cache.
 */
package com.evdara.vectrum.ua;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdara.vectrum.ua.utils.Configuration;

import org.oscim.android.cache.TileCache;
import org.oscim.core.BoundingBox;
import org.oscim.core.MercatorProjection;
import org.oscim.core.MapElement;
import org.oscim.layers.tile.MapTile;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads every tile of a box and zoom range from a tile source into the tile cache (the tiles
 * table of vectrum.db, under the source's name), one background task per area. The callbacks run
 * on the main thread.
 */
public class CacheManager {

    public interface CacheManagerCallback {
        void downloadStarted();

        void setPossibleTilesInArea(int total);

        void updateProgress(int progress, int currentZoomLevel, int zoomMin, int zoomMax);

        void onTaskComplete();

        void onTaskFailed(int errors);
    }

    private final TileSource mTileSource;
    private final TileCache mTileCache;
    private final int mZoomMin, mZoomMax;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CacheManagerTask> mTasks = new ArrayList<>();

    /**
     * With openSource set, the source is opened here; the caller closes it when done.
     */
    public CacheManager(Context context, TileSource tileSource, int zoomMin, int zoomMax, boolean openSource) {
        mTileSource = tileSource;
        mZoomMin = zoomMin;
        mZoomMax = zoomMax;
        // The cache opens the same database file that MainActivity reads tiles and groups from,
        // and it is capped at the configured maximum byte count.
        File db = new File(Configuration.getInstance().getVectrumTileCache(), Utility.DATABASE_FILENAME);
        mTileCache = new TileCache(context, null, db.getAbsolutePath());
        mTileCache.setCacheSize(Configuration.getInstance().getTileFileSystemCacheMaxBytes());
        mTileSource.setCache(mTileCache);
        if (openSource)
            mTileSource.open();
    }

    public CacheManagerTask downloadAreaAsyncNoUI(BoundingBox box, int zoomMin, int zoomMax, CacheManagerCallback callback) {
        // The requested zoom range is narrowed to the manager's own. Asking for 5..20 from a
        // manager built for 8..17 downloads 8..17. A range left empty, such as 18..20 there, runs
        // no query, reports 0 tiles and then calls onTaskComplete.
        CacheManagerTask task = new CacheManagerTask(box, Math.max(zoomMin, mZoomMin), Math.min(zoomMax, mZoomMax), callback);
        // The task list is guarded by its own lock both here and in cancelAllJobs.
        synchronized (mTasks) {
            mTasks.add(task);
        }
        task.start();
        return task;
    }

    /**
     * Cancelled tasks stop before their next tile and post nothing more. Clearing the list leaves
     * tasks started later unaffected. A finished task stays listed until this runs.
     */
    public void cancelAllJobs() {
        synchronized (mTasks) {
            for (CacheManagerTask task : mTasks)
                task.cancelled = true;
            mTasks.clear();
        }
    }

    /**
     * Drops every pending callback and closes the tile cache.
     */
    public void detach() {
        cancelAllJobs();
        // Callbacks that a task posted before its flag was raised may still be queued. Removing
        // all of the handler's messages drops them, so none reaches a callback after detach.
        mHandler.removeCallbacksAndMessages(null);
        mTileCache.dispose();
    }

    public class CacheManagerTask extends Thread {
        private final BoundingBox mBox;
        private final int mFrom, mTo;
        private final CacheManagerCallback mCallback;
        /**
         * volatile, so the worker thread sees a cancel set from another thread at its next check.
         */
        volatile boolean cancelled = false;

        CacheManagerTask(BoundingBox box, int zoomMin, int zoomMax, CacheManagerCallback callback) {
            mBox = box;
            mFrom = zoomMin;
            mTo = zoomMax;
            mCallback = callback;
        }

        /**
         * Every callback goes through here, so nothing new is posted once the task is cancelled.
         */
        private void post(Runnable r) {
            if (!cancelled)
                mHandler.post(r);
        }

        @Override
        public void run() {
            post(mCallback::downloadStarted);
            int total = 0;
            // Tile rows grow southward, so the maximum latitude gives the smaller y. For a box
            // spanning x 10..12 and y 20..21 at one zoom level, this adds 3 * 2 = 6 tiles.
            for (int z = mFrom; z <= mTo; z++)
                total += (tileX(mBox.getMaxLongitude(), z) - tileX(mBox.getMinLongitude(), z) + 1)
                        * (tileY(mBox.getMinLatitude(), z) - tileY(mBox.getMaxLatitude(), z) + 1);
            final int possible = total;
            post(() -> mCallback.setPossibleTilesInArea(possible));

            ITileDataSource dataSource = mTileSource.getDataSource();
            int done = 0, errors = 0;
            // Each loop tests cancelled, so a cancel stops the work after the tile in hand.
            for (int z = mFrom; z <= mTo && !cancelled; z++) {
                for (int x = tileX(mBox.getMinLongitude(), z); x <= tileX(mBox.getMaxLongitude(), z) && !cancelled; x++) {
                    for (int y = tileY(mBox.getMaxLatitude(), z); y <= tileY(mBox.getMinLatitude(), z) && !cancelled; y++) {
                        // The array lets the anonymous sink record the outcome, and the sink keeps
                        // nothing else. It starts as FAILED, so a query whose sink has not
                        // reported SUCCESS by the time query returns counts as an error.
                        final QueryResult[] result = {QueryResult.FAILED};
                        dataSource.query(new MapTile(x, y, z), new ITileDataSink() {
                            public void process(MapElement element) {
                            }

                            public void setTileImage(Bitmap bitmap) {
                            }

                            public void completed(QueryResult r) {
                                result[0] = r;
                            }
                        });
                        if (result[0] != QueryResult.SUCCESS)
                            errors++;
                        // done counts failed tiles too, so progress reaches the total sent to
                        // setPossibleTilesInArea unless the task is cancelled.
                        final int progress = ++done, zoom = z;
                        post(() -> mCallback.updateProgress(progress, zoom, mFrom, mTo));
                    }
                }
            }
            // The loops exit normally on a cancel, so the data source is disposed in that case
            // too.
            dataSource.dispose();
            final int failed = errors;
            // One outcome is posted: onTaskFailed with the error count if any tile failed,
            // otherwise onTaskComplete. A cancelled task posts neither.
            post(() -> {
                if (failed > 0)
                    mCallback.onTaskFailed(failed);
                else
                    mCallback.onTaskComplete();
            });
        }
    }

    private static int tileX(double longitude, int zoom) {
        return MercatorProjection.longitudeToTileX(longitude, (byte) zoom);
    }

    private static int tileY(double latitude, int zoom) {
        return MercatorProjection.latitudeToTileY(latitude, (byte) zoom);
    }
}
