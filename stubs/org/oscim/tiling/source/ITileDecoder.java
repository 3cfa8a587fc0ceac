package org.oscim.tiling.source;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the map library fork's ITileDecoder (replaces vtm's
 * org.oscim.tiling.source.ITileDecoder): adds decode with storeRaw, which keeps the tile's bytes
 * as read so getRawTile can hand them to the tile cache. A decoder implements one of the two
 * decode methods; the other one calls it. vtm's own decoders implement the three-argument one and
 * keep no raw bytes.
 */
public interface ITileDecoder {

    default boolean decode(Tile tile, ITileDataSink sink, InputStream is) throws IOException {
        return decode(tile, sink, is, false);
    }

    default boolean decode(Tile tile, ITileDataSink sink, InputStream is, boolean storeRaw) throws IOException {
        return decode(tile, sink, is);
    }

    /**
     * The bytes of the last tile decoded with storeRaw, or null.
     */
    default byte[] getRawTile() {
        return null;
    }
}
