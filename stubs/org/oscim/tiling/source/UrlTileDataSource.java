package org.oscim.tiling.source;

import org.oscim.android.cache.Counters;
import org.oscim.android.cache.TileCache;
import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileCache;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Stand-in for the map library fork's UrlTileDataSource (replaces vtm's
 * org.oscim.tiling.source.UrlTileDataSource, same constructor and fields). A tile comes from the
 * tile source's cache when it has one and holds the tile; otherwise it is fetched over the
 * HttpEngine and decoded with storeRaw, and the decoder's raw bytes (getRawTile) are written to
 * the cache. A failed download is counted in Counters.tileDownloadErrors and reported to the
 * OnTilesourceHttpErrorListener.
 */
public class UrlTileDataSource implements ITileDataSource {

    private static final Logger log = LoggerFactory.getLogger(UrlTileDataSource.class);

    /**
     * Told of every tile whose download failed (HTTP error status, network error, timeout). Called
     * on the tile loader thread that ran the query.
     */
    public interface OnTilesourceHttpErrorListener {
        void onTilesourceHttpError(Tile tile, String message);
    }

    protected final HttpEngine mConn;
    protected final ITileDecoder mTileDecoder;
    protected final UrlTileSource mTileSource;
    protected final boolean mUseCache;

    private OnTilesourceHttpErrorListener mHttpErrorListener;

    public UrlTileDataSource(UrlTileSource tileSource, ITileDecoder tileDecoder, HttpEngine conn) {
        mTileDecoder = tileDecoder;
        mTileSource = tileSource;
        mUseCache = (tileSource.tileCache != null);
        mConn = conn;
        // Tiles of each source are kept under the source's class name.
        if (tileSource.tileCache instanceof TileCache)
            ((TileCache) tileSource.tileCache).setSource(tileSource.getClass().getSimpleName());
    }

    public void setOnTilesourceHttpErrorListener(OnTilesourceHttpErrorListener listener) {
        mHttpErrorListener = listener;
    }

    @Override
    public void query(MapTile tile, ITileDataSink sink) {
        ITileCache cache = mTileSource.tileCache;

        if (mUseCache) {
            ITileCache.TileReader c = cache.getTile(tile);
            if (c != null) {
                InputStream is = c.getInputStream();
                try {
                    if (mTileDecoder.decode(tile, sink, is, false)) {
                        sink.completed(QueryResult.SUCCESS);
                        return;
                    }
                } catch (IOException e) {
                    log.debug("{} Cache read: {}", tile, e);
                } catch (OutOfMemoryError e) {
                    Counters.countOOM++;
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
        }

        QueryResult res = QueryResult.FAILED;
        try {
            mConn.sendRequest(tile);
            InputStream is = mConn.read();
            if (mTileDecoder.decode(tile, sink, is, mUseCache)) {
                res = QueryResult.SUCCESS;
                byte[] raw = mUseCache ? mTileDecoder.getRawTile() : null;
                if (raw != null) {
                    ITileCache.TileWriter writer = cache.writeTile(tile);
                    writer.getOutputStream().write(raw);
                    writer.complete(true);
                }
            }
        } catch (IOException e) {
            // LwHttp reports an HTTP status other than 200 as an IOException ("HTTP Error: ...").
            if (e instanceof SocketTimeoutException)
                res = QueryResult.DELAYED;
            log.debug("{} Network Error: {}", tile, e.getMessage());
            Counters.tileDownloadErrors++;
            if (mHttpErrorListener != null)
                mHttpErrorListener.onTilesourceHttpError(tile, e.getMessage());
        } catch (OutOfMemoryError e) {
            Counters.countOOM++;
        } catch (Exception e) {
            log.debug("{} Error: {}", tile, e.getMessage());
        } finally {
            boolean ok = (res == QueryResult.SUCCESS);
            if (!mConn.requestCompleted(ok) && ok)
                res = QueryResult.FAILED;
            sink.completed(res);
        }
    }

    @Override
    public void dispose() {
        mConn.close();
    }

    @Override
    public void cancel() {
        mConn.close();
    }
}
