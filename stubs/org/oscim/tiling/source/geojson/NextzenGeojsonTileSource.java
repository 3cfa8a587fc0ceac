/*
 * Turns GeoJSON vector tiles fetched over HTTP into MapElements for the map's tile loader:
 * getDataSource wraps a UrlTileDataSource and a fresh TileDecoder in an OverzoomTileDataSource, so
 * requests above zoom 16 are answered from zoom-16 data. TileDecoder.decode reads the whole body
 * into memory, keeps it only when storeRaw asks, returns false for an empty body, gunzips it when
 * it starts with the gzip magic bytes, and walks a top-level object of layer name to
 * FeatureCollection with a streaming Jackson parser. parseFeature gathers each feature's geometry
 * and properties; addPoint projects lon/lat to pixels from the tile's top-left corner; addTags
 * adds the layer, a name that prefers the locale set by setLocale, and the remaining properties
 * before the element goes to the sink. One MapElement and one property map are reused for every
 * feature, so the sink must finish with an element before the next is parsed, and one decoder must
 * not decode two tiles at once.
 */
package org.oscim.tiling.source.geojson;

import com.evdara.vectrum.ua.Utility;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import org.oscim.core.GeometryBuffer.GeometryType;
import org.oscim.core.MapElement;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.source.ITileDecoder;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the map library's NextzenGeojsonTileSource (module vtm-json, not served here): a
 * UrlTileSource for gzip'd GeoJSON tiles at {url}/{Z}/{X}/{Y}.json, the url being the one
 * Utility.tileSources gives for this class. A tile is one JSON object whose keys are layer names
 * ("water", "roads", "buildings", ...), each a FeatureCollection in lon/lat. Every feature becomes
 * a MapElement tagged with layer=name, its properties (kind, kind_detail, rank, ...) and its name
 * in the chosen locale, which VtmThemes.MAPZEN renders.
 */
public class NextzenGeojsonTileSource extends UrlTileSource {

    private static final String DEFAULT_PATH = "/{Z}/{X}/{Y}.json";

    // user defined (preferred) locale for labels
    private String locale = "";

    public NextzenGeojsonTileSource() {
        super(Utility.tileSources.get(NextzenGeojsonTileSource.class), DEFAULT_PATH, 0, 17);
        // Tiles exist up to zoom 16; above it OverzoomTileDataSource serves zoom-16 data.
        mOverZoom = 16;
    }

    public void setLocale(String locale) {
        this.locale = (locale == null) ? "" : locale;
    }

    @Override
    public ITileDataSource getDataSource() {
        return new OverzoomTileDataSource(new UrlTileDataSource(this, new TileDecoder(this), getHttpEngine()), mOverZoom);
    }

    /**
     * Decodes one tile; one instance per data source, as it keeps the last raw tile.
     */
    static class TileDecoder implements ITileDecoder {

        private final NextzenGeojsonTileSource mTileSource;
        private final JsonFactory mJsonFactory = new JsonFactory();
        private final MapElement mElement = new MapElement();
        private final Map<String, String> mProps = new LinkedHashMap<>();
        private byte[] mRawTile;

        private double mTileX, mTileY, mTileScale;

        TileDecoder(NextzenGeojsonTileSource tileSource) {
            mTileSource = tileSource;
        }

        @Override
        public byte[] getRawTile() {
            return mRawTile;
        }

        @Override
        public boolean decode(Tile tile, ITileDataSink sink, InputStream is, boolean storeRaw) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(32 * 1024);
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; )
                bytes.write(buf, 0, n);
            byte[] raw = bytes.toByteArray();
            mRawTile = storeRaw ? raw : null;
            if (raw.length == 0)
                return false;

            mTileScale = 1 << tile.zoomLevel;
            mTileX = tile.tileX / mTileScale;
            mTileY = tile.tileY / mTileScale;
            mTileScale *= Tile.SIZE;

            // The body is gzip'd, unless the HTTP engine already unpacked it (Content-Encoding).
            InputStream in = new ByteArrayInputStream(raw);
            if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)
                in = new GZIPInputStream(in);

            JsonParser jp = mJsonFactory.createParser(in);
            if (jp.nextToken() != JsonToken.START_OBJECT)
                return false;
            // top level: layer name -> FeatureCollection
            while (jp.nextToken() == JsonToken.FIELD_NAME) {
                String layer = jp.getCurrentName();
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    jp.skipChildren();
                    continue;
                }
                while (jp.nextToken() == JsonToken.FIELD_NAME) {
                    String field = jp.getCurrentName();
                    JsonToken tok = jp.nextToken();
                    if (field.equals("features") && tok == JsonToken.START_ARRAY) {
                        while (jp.nextToken() == JsonToken.START_OBJECT)
                            parseFeature(jp, layer, sink);
                    } else {
                        jp.skipChildren();
                    }
                }
            }
            jp.close();
            return true;
        }

        private void parseFeature(JsonParser jp, String layer, ITileDataSink sink) throws IOException {
            String type = null;
            Object coords = null;
            mProps.clear();

            while (jp.nextToken() == JsonToken.FIELD_NAME) {
                String field = jp.getCurrentName();
                JsonToken tok = jp.nextToken();
                if (field.equals("geometry") && tok == JsonToken.START_OBJECT) {
                    while (jp.nextToken() == JsonToken.FIELD_NAME) {
                        String key = jp.getCurrentName();
                        tok = jp.nextToken();
                        if (key.equals("type") && tok == JsonToken.VALUE_STRING)
                            type = jp.getText();
                        else if (key.equals("coordinates") && tok == JsonToken.START_ARRAY)
                            coords = parseCoordinates(jp);
                        else
                            jp.skipChildren();
                    }
                } else if (field.equals("properties") && tok == JsonToken.START_OBJECT) {
                    while (jp.nextToken() == JsonToken.FIELD_NAME) {
                        String key = jp.getCurrentName();
                        tok = jp.nextToken();
                        if (tok == JsonToken.VALUE_STRING || tok == JsonToken.VALUE_NUMBER_INT
                                || tok == JsonToken.VALUE_NUMBER_FLOAT)
                            mProps.put(key, jp.getText());
                        else if (tok == JsonToken.VALUE_TRUE || tok == JsonToken.VALUE_FALSE)
                            mProps.put(key, tok == JsonToken.VALUE_TRUE ? Tag.VALUE_YES : Tag.VALUE_NO);
                        else
                            jp.skipChildren();
                    }
                } else {
                    jp.skipChildren();
                }
            }

            if (type == null || coords == null)
                return;
            mElement.clear();
            mElement.tags.clear();
            addGeometry(type, coords);
            if (mElement.type == GeometryType.NONE)
                return;
            addTags(layer);
            sink.process(mElement);
        }

        /**
         * Reads a coordinates array, its START_ARRAY already read: a position gives double[]
         * {lon, lat}, any deeper array a List of what it holds.
         */
        private Object parseCoordinates(JsonParser jp) throws IOException {
            JsonToken tok = jp.nextToken();
            if (tok == JsonToken.VALUE_NUMBER_FLOAT || tok == JsonToken.VALUE_NUMBER_INT) {
                double[] pos = new double[2];
                for (int i = 0; tok != JsonToken.END_ARRAY; i++, tok = jp.nextToken()) {
                    if (i < 2)
                        pos[i] = jp.getDoubleValue();
                }
                return pos;
            }
            List<Object> list = new ArrayList<>();
            for (; tok != null && tok != JsonToken.END_ARRAY; tok = jp.nextToken()) {
                if (tok == JsonToken.START_ARRAY)
                    list.add(parseCoordinates(jp));
            }
            return list;
        }

        @SuppressWarnings("unchecked")
        private void addGeometry(String type, Object coords) {
            switch (type) {
                case "Point":
                    mElement.startPoints();
                    addPoint((double[]) coords);
                    break;
                case "MultiPoint":
                    mElement.startPoints();
                    for (Object p : (List<Object>) coords)
                        addPoint((double[]) p);
                    break;
                case "LineString":
                    addLine((List<Object>) coords);
                    break;
                case "MultiLineString":
                    for (Object l : (List<Object>) coords)
                        addLine((List<Object>) l);
                    break;
                case "Polygon":
                    addPolygon((List<Object>) coords);
                    break;
                case "MultiPolygon":
                    for (Object p : (List<Object>) coords)
                        addPolygon((List<Object>) p);
                    break;
                default:
                    break;
            }
        }

        private void addLine(List<Object> points) {
            mElement.startLine();
            for (Object p : points)
                addPoint((double[]) p);
        }

        /**
         * The first ring is the outline, the others holes; each ring's closing point, a repeat of
         * its first, is left out.
         */
        @SuppressWarnings("unchecked")
        private void addPolygon(List<Object> rings) {
            for (int r = 0; r < rings.size(); r++) {
                List<Object> ring = (List<Object>) rings.get(r);
                if (r == 0)
                    mElement.startPolygon();
                else
                    mElement.startHole();
                for (int i = 0; i < ring.size() - 1; i++)
                    addPoint((double[]) ring.get(i));
            }
        }

        /**
         * Projects lon/lat to pixels from the tile's top-left corner.
         */
        private void addPoint(double[] pos) {
            mElement.addPoint((float) ((MercatorProjection.longitudeToX(pos[0]) - mTileX) * mTileScale),
                    (float) ((MercatorProjection.latitudeToY(pos[1]) - mTileY) * mTileScale));
        }

        private void addTags(String layer) {
            mElement.tags.add(new Tag("layer", layer));
            String name = mProps.get("name");
            String localName = mProps.get("name:" + mTileSource.locale);
            if (localName != null)
                name = localName;
            if (name != null)
                mElement.tags.add(new Tag(Tag.KEY_NAME, name, false));
            for (Map.Entry<String, String> e : mProps.entrySet()) {
                String key = e.getKey();
                // area and volume are sizes here, not the area=yes/no the themes test
                if (!key.startsWith("name") && !key.equals("layer") && !key.equals("area")
                        && !key.equals("volume"))
                    mElement.tags.add(new Tag(key, e.getValue()));
            }
        }
    }
}
