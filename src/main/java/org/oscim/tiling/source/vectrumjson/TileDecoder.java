/*
 * Decodes a gzip-compressed GeoJSON tile into MapElements and passes each one to an ITileDataSink.
 * decode sets the tile's offset and scale, optionally keeps the raw bytes, and then walks the JSON
 * token stream. Each object in the "features" array goes through parseFeature, which fills one
 * reused MapElement and tag map through parseGeometry and parseProperties. The owning
 * VectrumGeojsonTileSource turns the collected properties into tags with decodeTags, and only
 * elements that end up with tags and a geometry type reach the sink. Parsing is one forward pass
 * over a single JsonParser, and each helper reads tokens up to the closing token of the array or
 * object it was called on.
 */
package org.oscim.tiling.source.vectrumjson;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.lf5.util.StreamUtils;
import org.oscim.core.GeometryBuffer.GeometryType;
import org.oscim.core.MapElement;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.source.ITileDecoder;
import org.oscim.utils.ArrayUtils;

@SuppressWarnings("deprecation")
public class TileDecoder implements ITileDecoder {

    /**
     * Replaced on every decode call; parseFeature sends finished elements here.
     */
    private ITileDataSink mTileDataSink;
    private final JsonFactory mJsonFactory;
    /**
     * Reused for every feature: parseFeature clears it first, and the sink receives this same
     * instance each time.
     */
    private final MapElement mMapElement;
    /**
     * Property values of the current feature, all stored as Strings. Insertion order keeps the
     * layer entry first, ahead of the properties.
     */
    private final LinkedHashMap<String, Object> mTagMap;
    private final VectrumGeojsonTileSource mTileSource;

    /**
     * Tile origin in the same world units that the MercatorProjection results use, and the factor
     * that turns a world offset into tile-local pixels. All three are set at the start of decode
     * and read by parseCoordinate.
     */
    private double mTileX;
    private double mTileY;
    private double mTileScale;

    /**
     * Kept as char arrays so that match can compare them against the parser's text buffer without
     * building Strings.
     */
    private static final char[] FIELD_FEATURES = "features".toCharArray();
    private static final char[] FIELD_GEOMETRY = "geometry".toCharArray();
    private static final char[] FIELD_PROPERTIES = "properties".toCharArray();
    private static final char[] FIELD_COORDINATES = "coordinates".toCharArray();
    private static final char[] FIELD_TYPE = "type".toCharArray();

    private static final char[] LINESTRING = "LineString".toCharArray();
    private static final char[] POLYGON = "Polygon".toCharArray();
    private static final char[] POINT = "Point".toCharArray();
    private static final char[] MULTI_LINESTRING = "MultiLineString".toCharArray();
    private static final char[] MULTI_POLYGON = "MultiPolygon".toCharArray();
    private static final char[] MULTI_POINT = "MultiPoint".toCharArray();

    /**
     * Compressed bytes of the last tile decoded with store_raw set; null after a decode without
     * it.
     */
    private byte raw_tile[];

    public TileDecoder(final VectrumGeojsonTileSource tileSource) {
        mTileSource = tileSource;
        mTagMap = new LinkedHashMap<String, Object>();
        mJsonFactory = new JsonFactory();
        mMapElement = new MapElement();
        mMapElement.layer = 6;

    }

    @Override
    public byte[] getRawTile() {
        if (raw_tile == null)
            return null;
        // Returns a copy, so callers cannot change the stored buffer.
        return raw_tile.clone();
    }

    @Override
    public boolean decode(Tile tile, ITileDataSink mapDataSink, InputStream is, boolean store_raw) throws IOException {

        mTileDataSink = mapDataSink;

        Tag currentLayer = null;

        // Example: zoom 2 and tileX 1 give a scale of 4 and an mTileX of 0.25. A point whose
        // longitudeToX is 0.375 then lands at (0.375 - 0.25) * 4 * Tile.SIZE, which is half of
        // Tile.SIZE.
        mTileScale = 1 << tile.zoomLevel;
        mTileX = (double) tile.tileX / mTileScale;
        mTileY = (double) tile.tileY / mTileScale;
        mTileScale *= Tile.SIZE;

        JsonParser jp;

        // The compressed stream is copied in full so that it can be returned by getRawTile; the
        // copy is then gunzipped from memory. The other branch gunzips the network stream
        // directly.
        if (store_raw) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream tmpStream = new BufferedOutputStream(baos, 1024 * 8);
            StreamUtils.copy(is, tmpStream);
            raw_tile = baos.toByteArray();
            tmpStream.close();
            // An empty body is rejected before any parsing starts.
            if (raw_tile == null || raw_tile.length <= 0) {
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(raw_tile);
            bais.reset();

            jp = mJsonFactory.createParser(new InputStreamReader(new GZIPInputStream(bais)));
        } else {
            jp = mJsonFactory.createParser(new InputStreamReader(new GZIPInputStream(is)));
            raw_tile = null;
        }

        if (jp == null) {
            return false;
        }

        JsonToken token;
        String fieldName;


        // Only field names are acted on. Field names inside features are consumed by parseFeature,
        // so this loop sees the fields outside the features array.
        while ((token = jp.nextToken()) != null) {
            if (token != JsonToken.FIELD_NAME)
                continue;

            // Any field name other than "features" or "type" must equal the configured root layer,
            // ignoring case, or the whole tile is rejected.
            if (match(jp, FIELD_FEATURES) || match(jp, FIELD_TYPE)) {
                // handled below
            } else {
                // any other top-level field must be the root layer
                fieldName = jp.getCurrentName();
                // Matched case-insensitively here. decodeTags compares the layer value exactly,
                // so the tag carries the configured root layer name.
                if (!fieldName.equalsIgnoreCase(mTileSource.getRootLayer())) {
                    jp.close();
                    return false;
                }
                currentLayer = new Tag("layer", mTileSource.getRootLayer());
            }

            // Only "features" followed by an array starts feature parsing; every other field name
            // is skipped here.
            if (match(jp, FIELD_FEATURES)) {
                // start array
                if (jp.nextToken() != JsonToken.START_ARRAY)
                    continue;
            } else {
                continue;
            }

            // read "features" elements
            while ((token = jp.nextToken()) != null) {
                // Each object in the array is one feature. The loop ends at the array's closing
                // bracket and goes back to scanning top-level fields.
                if (token == JsonToken.START_OBJECT) {
                    parseFeature(jp, currentLayer, tile);
                }
                if (token == JsonToken.END_ARRAY) {
                    break;
                }
            }
        }
        jp.close();
        return true;

    }

    private void parseFeature(JsonParser jp, Tag currentLayer, Tile tile) throws IOException {
        JsonToken tok;
        // Clearing here drops the geometry and tags of the previous feature, because the element
        // and the map are shared.
        mMapElement.clear();
        mMapElement.tags.clear();
        mTagMap.clear();

        if (currentLayer != null) {
            mTagMap.put(currentLayer.key, currentLayer.value);
        }

        for (; (tok = jp.nextToken()) != null; ) {
            // end of element
            if (tok == JsonToken.END_OBJECT) {
                break;
            }

            if (tok != JsonToken.FIELD_NAME)
                continue;

            // Geometry and properties can appear in either order, because tags are decoded only
            // after the whole feature object has been read.
            if (match(jp, FIELD_GEOMETRY)) {
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    continue;
                }
                parseGeometry(jp, tile);
            }

            // properties
            if (match(jp, FIELD_PROPERTIES)) {
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    continue;
                }
                parseProperties(jp, tile);
            }
        }

        // decodeTags reads mTagMap and writes tags into mMapElement. A feature it leaves without
        // tags is dropped.
        mTileSource.decodeTags(mMapElement,mTagMap,tile);
        if (mMapElement.tags.size() == 0)
            return;

        mTileSource.postGeomHook(mMapElement);

        // An element whose geometry was never recognised, or never started, is not sent to the
        // sink.
        if (mMapElement.type == GeometryType.NONE)
            return;

        mTileDataSink.process(mMapElement);
    }

    private void parseProperties(JsonParser jp, Tile tile) throws IOException {
        JsonToken tok;

        for (; (tok = jp.nextToken()) != null; ) {
            // end of properties
            if (tok == JsonToken.END_OBJECT) {
                break;
            }
            // key
            if (tok != JsonToken.FIELD_NAME)
                continue;

            String key = jp.getCurrentName();

            tok = jp.nextToken();
            // Only scalar strings and numbers are kept, all as text; the number 3 becomes "3".
            // Booleans and nulls are skipped.
            if (tok == JsonToken.VALUE_STRING) {
                mTagMap.put(key, jp.getText());
            } else if (tok == JsonToken.VALUE_NUMBER_INT) {
                mTagMap.put(key, jp.getValueAsString());
            } else if (tok == JsonToken.VALUE_NUMBER_FLOAT) {
                mTagMap.put(key, jp.getValueAsString());
            }
        }
    }

    private void parseGeometry(JsonParser jp, Tile tile) throws IOException {
        JsonToken tok;

        // Carries the geometry type from the "type" field to the "coordinates" field. "type" must
        // come first: when coordinates arrive while elementType is still NONE, nothing is parsed
        // and their tokens are skipped.
        boolean multiGeometry = false;
        GeometryType elementType = GeometryType.NONE;

        while ((tok = jp.nextToken()) != null) {
            // end of geometry
            if (tok == JsonToken.END_OBJECT) {
                break;
            }

            // value
            if (tok != JsonToken.FIELD_NAME)
                continue;

            // geometry type
            if (match(jp, FIELD_TYPE)) {
                tok = jp.nextToken();
                if (match(jp, LINESTRING)) {
                    elementType = GeometryType.LINE;
                    multiGeometry = false;
                } else if (match(jp, POLYGON)) {
                    elementType = GeometryType.POLY;
                    multiGeometry = false;
                } else if (match(jp, POINT)) {
                    elementType = GeometryType.POINT;
                    multiGeometry = false;
                } else if (match(jp, MULTI_LINESTRING)) {
                    elementType = GeometryType.LINE;
                    multiGeometry = true;
                } else if (match(jp, MULTI_POLYGON)) {
                    elementType = GeometryType.POLY;
                    multiGeometry = true;
                } else if (match(jp, MULTI_POINT)) {
                    elementType = GeometryType.POINT;
                    multiGeometry = true;
                } else {
                    // An unknown type name clears only the multi flag; elementType keeps its
                    // earlier value.
                    multiGeometry = false;
                }

                // Point geometries are started once here, and each coordinate later adds one point
                // to that set.
                if (elementType == GeometryType.POINT) {
                    mMapElement.startPoints();
                }

                continue;
            }

            // coordinates
            if (!match(jp, FIELD_COORDINATES))
                continue;

            tok = jp.nextToken();
            if (tok != JsonToken.START_ARRAY) {
                continue;
            }

            // Multi geometries wrap one more array level, which parseMulti unpacks before it hands
            // each member to the single-geometry parser.
            if (multiGeometry) {
                parseMulti(jp, elementType, tile);
            } else {
                if (elementType == GeometryType.POLY) {
                    parsePolygon(jp, tile);
                }
                if (elementType == GeometryType.LINE)
                    parseLineString(jp, tile);
                if (elementType == GeometryType.POINT)
                    parseCoordinate(jp, tile);
            }
        }
    }

    private void parseMulti(JsonParser jp, GeometryType elementType, Tile tile) throws IOException {
        JsonToken tok;
        while ((tok = jp.nextToken()) != null) {
            // end of geometry
            if (tok == JsonToken.END_ARRAY) {
                break;
            }
            // Each inner array is one member; for MultiPoint this is a single position.
            if (tok == JsonToken.START_ARRAY) {
                if (elementType == GeometryType.POLY) {
                    parsePolygon(jp, tile);
                } else if (elementType == GeometryType.LINE) {
                    parseLineString(jp, tile);
                } else if (elementType == GeometryType.POINT) {
                    parseCoordinate(jp, tile);
                }
            }
        }
    }

    private void parsePolygon(JsonParser jp, Tile tile) throws IOException {
        JsonToken tok;
        int i = 0;
        while ((tok = jp.nextToken()) != null) {
            // End of Polygon
            if (tok == JsonToken.END_ARRAY) {
                break;
            }

            // Each array is one ring. The first ring begins a polygon and every later ring begins
            // a hole in it.
            if (tok == JsonToken.START_ARRAY) {
                // first ring is the outline, the following ones are holes
                if (i == 0) {
                    mMapElement.startPolygon();
                } else {
                    mMapElement.startHole();
                }
                i++;

                parseCoordSequence(jp, tile);
                // GeoJSON rings repeat the first position at the end, so the closing point is
                // dropped after every ring.
                removeLastPoint();
            }
        }
    }

    private void removeLastPoint() {
        // remove last point of this way
        mMapElement.pointNextPos -= 2;
        // Two floats per point, x and y. A ring of 5 positions with the last equal to the first
        // has 10 values, and 8 remain: four distinct vertices.
        mMapElement.index[mMapElement.indexCurrentPos] -= 2;
    }

    /**
     * Decode a way and add to tile data
     */
    private void parseLineString(JsonParser jp, Tile tile) throws IOException {
        mMapElement.startLine();
        parseCoordSequence(jp, tile);
    }

    /**
     * Every nested array is one position. The sequence ends at the closing bracket of the
     * enclosing array.
     */
    private void parseCoordSequence(JsonParser jp, Tile tile) throws IOException {
        JsonToken tok;
        while ((tok = jp.nextToken()) != null) {
            if (tok == JsonToken.START_ARRAY) {
                parseCoordinate(jp, tile);
                continue;
            }
            if (tok == JsonToken.END_ARRAY) {
                break;
            }
        }
    }

    private void parseCoordinate(JsonParser jp, Tile tile) throws IOException {
        JsonToken tok;
        double lon = 0;
        double lat = 0;
        int c = 0;
        while ((tok = jp.nextToken()) != null) {

            if ((tok == JsonToken.VALUE_NUMBER_FLOAT || tok == JsonToken.VALUE_NUMBER_INT)) {
                // The number is parsed straight from the parser's character buffer. Only the first
                // two numbers are used as longitude and latitude, and any further value such as
                // altitude is ignored. A missing value stays 0.
                double num = ArrayUtils.parseNumber(jp.getTextCharacters(), jp.getTextOffset(),
                        jp.getTextOffset() + jp.getTextLength());
                if (c == 0) // longitude
                    lon = num;
                if (c == 1) // latitude
                    lat = num;
                c++;
                continue;
            }

            if (tok == JsonToken.END_ARRAY) {
                break;
            }
        }
        // Projects the position and shifts it into tile-local pixel coordinates, using the fields
        // set in decode.
        mMapElement.addPoint((float) ((MercatorProjection.longitudeToX(lon) - mTileX) * mTileScale),
                (float) ((MercatorProjection.latitudeToY(lat) - mTileY) * mTileScale));
    }

    /**
     * Case-sensitive comparison of the current token's text, which can be a field name or a string
     * value, with a constant. The length check comes first, so the loop never reads past the
     * token.
     */
    private static boolean match(JsonParser jp, char[] value_array) throws IOException {
        int len = jp.getTextLength();
        if (len != value_array.length)
            return false;

        char[] text = jp.getTextCharacters();
        int start = jp.getTextOffset();
        for (int i = 0; i < len; i++) {
            if (value_array[i] != text[i + start]) {
                return false;
            }
        }
        return true;
    }

    private void logDebug(String msg) {
        Log.d("examplelab", " ### TileDecoder ###  " + msg);
    }

}
