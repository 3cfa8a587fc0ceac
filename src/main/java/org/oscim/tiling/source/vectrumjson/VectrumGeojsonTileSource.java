/*
 * Configures a URL-based GeoJSON tile source and turns each decoded feature's properties into map
 * tags. A builder fixes the zoom range, the API key parameter name and the overzoom limit, and
 * getDataSource wires a new TileDecoder into an HTTP data source wrapped for overzoom. Callers
 * register the root layer, view layers with their parameter names and their enabled flags;
 * decodeTags then uses these to emit name, parameter and kind tags for each feature.
 */
package org.oscim.tiling.source.vectrumjson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.oscim.core.MapElement;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;

/**
 * GeoJSON vector tile source.
 */

public class VectrumGeojsonTileSource extends UrlTileSource {

    private final static String DEFAULT_URL = "";
    private final static String DEFAULT_PATH = "";

    private final String API_KEY = null;

    private String main_tag = ""; // layer tag name
    /**
     * vlayers and venabled are parallel lists: the enabled flag of a view layer sits at that
     * layer's index.
     */
    private List<String> vlayers = new ArrayList<>();
    private List<Boolean> venabled = new ArrayList<>();
    /**
     * parnames maps a view layer to its parameter key. parvalues holds each parameter's value for
     * the feature being decoded.
     */
    private HashMap<String, String> parnames = new HashMap<>();
    private HashMap<String, String> parvalues = new HashMap<>();

    // user defined (preferred) locale for labels
    private String locale;

    /**
     * Static, so the same header map is shared by every instance of this source.
     */
    private final static HashMap<String, String> http_headers = new HashMap<String, String>();

    static {
        http_headers.put("User-Agent", "com.examplelab.vectrum");
        http_headers.put("Accept", "*/*");
        http_headers.put("Accept-Encoding", "gzip");
        http_headers.put("Connection", "Keep-Alive");
    }

    private UrlTileDataSource urlTileDataSource;

    public static Builder<?> builder() {
        return new Builder<>();
    }

    public VectrumGeojsonTileSource() {
        this(builder());
    }

    public VectrumGeojsonTileSource(String url) {
        this(builder().url(url));
    }

    public static class Builder<T extends Builder<T>>
            extends UrlTileSource.Builder<T> {

        private String locale = "";

        public Builder() {
            // Zoom levels 2 to 17, with tiles above 16 served by overzooming.
            super(DEFAULT_URL, DEFAULT_PATH, 2, 17);
            keyName("api_key");
            overZoom(16);
        }

        public T locale(String locale) {
            this.locale = locale;
            return self();
        }

        @Override
        public VectrumGeojsonTileSource build() {
            return new VectrumGeojsonTileSource(this);
        }
    }

    public VectrumGeojsonTileSource(Builder<?> builder) {
        super(builder);
        locale = builder.locale;
        this.setHttpRequestHeaders(this.http_headers);
        setApiKey(API_KEY);
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    private UrlTileDataSource.OnTilesourceHttpErrorListener onTilesourceHttpErrorListener;

    public void setOnTilesourceHttpErrorListener(UrlTileDataSource.OnTilesourceHttpErrorListener listener) {
        onTilesourceHttpErrorListener = listener;
    }

    @Override
    public ITileDataSource getDataSource() {
        // A new decoder and data source are created on every call, and the field keeps only the
        // latest one. The error listener is read at this point, so setting it later does not reach
        // data sources that already exist.
        urlTileDataSource = new UrlTileDataSource(this, new TileDecoder(this), getHttpEngine());
        urlTileDataSource.setOnTilesourceHttpErrorListener(onTilesourceHttpErrorListener);
        return new OverzoomTileDataSource(urlTileDataSource, mOverZoom);
    }

    public UrlTileDataSource getUrlTileDataSource() {
        return urlTileDataSource;
    }

    public void setRootLayer(String main_tag) {
        this.main_tag = main_tag;
    }

    public String getRootLayer() {
        return this.main_tag;
    }

    public void setLayer(String viewLayer, String parName, boolean enabled) {
        // The first four characters are dropped; an argument shorter than that throws. Registering
        // a layer again keeps its first enabled flag but replaces its parameter name.
        viewLayer = viewLayer.substring(4); // cut off the 4-character prefix
        if (!vlayers.contains(viewLayer)) {
            vlayers.add(viewLayer);
            int position = vlayers.indexOf(viewLayer);
            venabled.add(position, enabled);
        }
        // Example: a view layer whose name ends in "road", registered with parameter "lanes",
        // gives parnames road -> lanes and parvalues lanes -> "".
        parnames.put(viewLayer, parName);
        parvalues.put(parName, "");
    }

    public void setEnabled(String viewLayer, boolean enabled) {
        viewLayer = viewLayer.substring(4); // cut off the 4-character prefix
        if (vlayers.contains(viewLayer)) {
            int position = vlayers.indexOf(viewLayer);
            venabled.set(position, enabled);
        }
    }

    public void decodeTags(MapElement mMapElement, Map<String, Object> mTagMap, Tile tile) {
        // original layers/parameters names
        String name_base = null, name_language = null, kind = null;
        // A parameter counts for this feature only: one it lacks reads as "".
        parvalues.replaceAll((parameter, value) -> "");

        // Entries are read in map order; the decoder puts the layer entry first. When a layer
        // entry does not match the root layer, the loop stops and no tags are taken from that
        // feature.
        for (Map.Entry<String, Object> entry : mTagMap.entrySet()) {
            final String key = entry.getKey();
            final String value = (String) entry.getValue();

            // skip objects from other layers
            if (key.equals("layer") && !value.equals(this.main_tag)) {
                break;
            }

            // A key of exactly "name" is the base label. A 7-character key such as "name_de" is
            // kept only when its part after position 5 ("de") equals the locale.
            if (key.startsWith("name")) {
                final int len = key.length();
                if (len == 4) {
                    name_base = value;
                } else if (len == 7) {
                    if (this.locale.equals(key.substring(5))) {
                        name_language = value;
                    }
                }
                continue;
            }

            // A kind is kept only when it is a registered view layer whose flag is enabled.
            if (key.equals("kind")) {
                int pos = vlayers.indexOf(value);
                if (pos != -1 && venabled.get(pos)) {
                    kind = value;
                }
                continue;
            }

            // Only keys that are registered parameter names become tags, and their values are
            // recorded for building the kind tag.
            if (parnames.containsValue(key)) {
                mMapElement.tags.add(new Tag(key, value));
                parvalues.put(key, value);
            }
        }

        // The localized name wins over the base name; at most one name tag is added.
        if (name_base != null) {
            if (name_language != null) {
                mMapElement.tags.add(new Tag("name", name_language));
            } else {
                mMapElement.tags.add(new Tag("name", name_base));
            }
        }

        if (kind != null && !kind.isEmpty()) {

            String parameter = parnames.get(kind);
            String val = parvalues.get(parameter);
            // Example: kind "road" with parameter value "2" yields tag road=road_2. If the
            // feature lacks the parameter, the value is "road_".
            mMapElement.tags.add(new Tag(kind, kind + "_" + val));

        }

    }

    /**
     * Does nothing here. It is called after tags are decoded and before the geometry-type check,
     * and subclasses may override it to adjust the element.
     */
    public void postGeomHook(MapElement mMapElement) {
    }


}
