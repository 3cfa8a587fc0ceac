/*
 * Checks that TileDecoder turns a gzip'd JSON tile, keyed by the source's root layer, into map
 * elements in the tile's pixel space. A recording sink flattens each element into one string of
 * its type, rounded points and tags, so each assertion compares a whole element. One tile is built
 * from the tile's own corners and decodes; a second, under another root key, is refused.
 */
package org.oscim.tiling.source.vectrumjson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapElement;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileDecoderTest {

    /**
     * Elements in the order the decoder hands them over; cleared before the second decode so its
     * count starts at zero.
     */
    private final List<String> elements = new ArrayList<>();
    private final ITileDataSink sink = new ITileDataSink() {
        @Override
        public void process(MapElement e) {
            // Only the first pointNextPos values of points are filled; rounding absorbs float
            // error so a corner lands on exactly 0 or Tile.SIZE.
            List<Integer> points = new ArrayList<>();
            for (int i = 0; i < e.pointNextPos; i++)
                points.add(Math.round(e.points[i]));
            elements.add(e.type + " " + points + " " + Arrays.toString(e.tags.asArray()));
        }

        @Override
        public void setTileImage(Bitmap bitmap) {
        }

        @Override
        public void completed(QueryResult result) {
        }
    };

    @Test
    public void rootLayerFeaturesDecodeWithGeometryKindAndLocalName() throws Exception {
        // The root layer name must match the tile's top-level key; roads carry a lanes tag and the
        // water layer is switched off.
        VectrumGeojsonTileSource source = VectrumGeojsonTileSource.builder().url("http://127.0.0.1/tiles").locale("uk").build();
        source.setRootLayer("vectrum");
        source.setLayer("vtm_roads", "lanes", true);
        source.setLayer("vtm_water", "depth", true);
        source.setEnabled("vtm_water", false);
        // The zoom-14 tile holding longitude 30.52, latitude 50.45, so the features below sit on
        // its edges.
        Tile tile = new Tile(MercatorProjection.longitudeToTileX(30.52, (byte) 14),
                MercatorProjection.latitudeToTileY(50.45, (byte) 14), (byte) 14);
        // the tile's north-west and south-east corners
        String nw = "[" + MercatorProjection.tileXToLongitude(tile.tileX, tile.zoomLevel) + ","
                + MercatorProjection.tileYToLatitude(tile.tileY, tile.zoomLevel) + "]";
        // Each corner is written longitude first, as GeoJSON orders coordinates.
        String se = "[" + MercatorProjection.tileXToLongitude(tile.tileX + 1, tile.zoomLevel) + ","
                + MercatorProjection.tileYToLatitude(tile.tileY + 1, tile.zoomLevel) + "]";
        // Four features: a road with lanes and a local name, a bare road, a water ring and a shop
        // point.
        byte[] gzip = gzip("{\"vectrum\":{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + nw + "," + se + "]},"
                + "\"properties\":{\"kind\":\"roads\",\"lanes\":4,\"name\":\"Khreshchatyk\",\"name:uk\":\"Хрещатик\"}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + nw + "," + se + "]},"
                + "\"properties\":{\"kind\":\"roads\"}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[" + nw + "," + se + "," + nw + "]]},"
                + "\"properties\":{\"kind\":\"water\",\"name\":\"Dnipro\"}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":" + se + "},"
                + "\"properties\":{\"kind\":\"shops\"}}]}}");
        TileDecoder decoder = new TileDecoder(source);

        assertTrue(decoder.decode(tile, sink, new ByteArrayInputStream(gzip), true));
        int size = Tile.SIZE;
        // Four features give three elements: the shop point adds none.
        assertEquals(3, elements.size());
        assertEquals("LINE [0, 0, " + size + ", " + size + "] [Tag[lanes,4], Tag[name,Хрещатик], Tag[roads,roads_4]]", elements.get(0));
        // a road without lanes takes none from the road before
        assertEquals("LINE [0, 0, " + size + ", " + size + "] [Tag[roads,roads_]]", elements.remove(1));
        // the ring's closing point is dropped; a disabled kind gives no tag
        assertEquals("POLY [0, 0, " + size + ", " + size + "] [Tag[name,Dnipro]]", elements.get(1));
        // The raw tile is the exact gzip'd bytes that were read, not the decoded JSON.
        assertArrayEquals(gzip, decoder.getRawTile());

        elements.clear();
        // The top-level key "other" does not match the root layer "vectrum", so decode returns
        // false, nothing reaches the sink and no raw tile is kept.
        assertFalse(decoder.decode(tile, sink, new ByteArrayInputStream(gzip("{\"other\":{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":" + se + "},"
                + "\"properties\":{\"name\":\"Shop\"}}]}}")), false));
        assertEquals(0, elements.size());
        assertNull(decoder.getRawTile());
    }

    private static byte[] gzip(String json) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer; reading the bytes before the try block ends
        // would give a truncated archive.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
