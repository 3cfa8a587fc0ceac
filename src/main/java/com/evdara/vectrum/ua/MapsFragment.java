/*
 * Builds and runs the map view. onCreateView sets the tile source from MainActivity, places the
 * start location, and stacks a vector layer for zones and two marker layers, one for alerts and
 * one for dynamic data; tapping a marker fills the POI panel. Each position event restarts a
 * one-second timer whose task calls MainActivity.browse with the map centre and box. The activity
 * later passes the answers to showItems and showPaths, which replace what the matching layers show
 * and keep only layers whose zoom range covers the current zoom. The fragment also supplies the
 * area caching callback that drives the progress bar. It must be hosted by a MainActivity, since
 * it casts its activity to one.
 */
package com.evdara.vectrum.ua;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.map.Map;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.TileSource;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Map screen in browse mode: the map centre is the POI, and every move of the map sends its box to
 * the service. Alerts are markers with their group's pictogram, zones and paths are drawn, and a
 * tapped marker fills the POI panel (poi_title, poi_image; dyndata_setall shows or hides the
 * dynamic-data markers).
 */
public class MapsFragment extends Fragment {
    TextView poi_title;
    ImageView poi_image;
    Button dyndata_setall;
    MapView mapView;
    Map map;
    private ProgressBar cache_progress;
    private VectorTileLayer tileLayer;
    private VectorLayer zoneLayer;
    /**
     * The zones and path layers added by the last showPaths, kept so the next call can remove
     * exactly those.
     */
    private final List<PolygonDrawable> zones = new ArrayList<>();
    private final List<PathLayer> paths = new ArrayList<>();
    ItemizedLayer alertLayer, dynLayer;
    private MarkerSymbol defaultSymbol;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper; it runs only after the map has been still for a second.
     */
    private final Runnable browseTask = () -> ((MainActivity) getActivity()).browse(getCentre(), getBoundingBox());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, container, false);
        poi_title = view.findViewById(R.id.poi_title);
        poi_image = view.findViewById(R.id.poi_image);
        dyndata_setall = view.findViewById(R.id.dyndata_setall);
        cache_progress = view.findViewById(R.id.cache_progress);
        mapView = view.findViewById(R.id.map_view);
        map = mapView.map();

        MainActivity host = (MainActivity) getActivity();
        // The first call creates the base map layer. A null source from the activity leaves the
        // map without one.
        setTileSource(host.getTileSource());
        Location start = host.getStartLocation();
        // A scale of 1 << 14 = 16384 places the map at zoom level 14.
        if (start != null)
            map.setMapPosition(start.getLatitude(), start.getLongitude(), 1 << 14);

        defaultSymbol = AndroidGraphics.makeMarker(getResources(), R.mipmap.arrow, MarkerSymbol.HotspotPlace.CENTER);
        zoneLayer = new VectorLayer(map);
        // Layers draw in the order they are added. The markers added below therefore draw above
        // the zones, and the path layers added later by showPaths draw above both.
        map.layers().add(zoneLayer);
        ItemizedLayer.OnItemGestureListener<MarkerInterface> tap = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            @Override
            public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                MarkerItem marker = (MarkerItem) item;
                // An item without its own marker shows the default arrow. A rotation of 0 and hide
                // set to false leave the image upright and the button untouched.
                getActivity().runOnUiThread(poiPanel(marker.getTitle(), marker.getMarker() != null ? marker.getMarker() : defaultSymbol, 0, false));
                // Returning true consumes the tap, while long presses are passed on.
                return true;
            }

            @Override
            public boolean onItemLongPress(int index, MarkerInterface item) {
                return false;
            }
        };
        alertLayer = new ItemizedLayer(map, new ArrayList<>(), defaultSymbol, tap);
        dynLayer = new ItemizedLayer(map, new ArrayList<>(), defaultSymbol, tap);
        map.layers().add(alertLayer);
        map.layers().add(dynLayer);

        dyndata_setall.setOnClickListener(v -> {
            // Only the dynamic-data layer is toggled; alerts stay visible.
            dynLayer.setEnabled(!dynLayer.isEnabled());
            map.updateMap(true);
        });
        // Every position event reschedules the request, so a drag produces a single browse after
        // the map stops.
        map.events.bind((e, mapPosition) -> {
            if (e == Map.POSITION_EVENT)
                onMapMoved();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Without this, a pending browse would run after the map view is gone.
        handler.removeCallbacks(browseTask);
        mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Runs on the UI thread and fills the POI panel.
     */
    Runnable poiPanel(String poiText, MarkerSymbol symbol, float rotation, boolean hide) {
        return new PoiPanelTask(this, poiText, symbol, rotation, hide);
    }

    /**
     * The point the service works around: here the map centre.
     */
    GeoPoint getPOI() {
        return getCentre();
    }

    GeoPoint getCentre() {
        return map.getMapPosition().getGeoPoint();
    }

    BoundingBox getBoundingBox() {
        return map.getBoundingBox(0);
    }

    void setTileSource(TileSource tileSource) {
        // A null source is ignored, and the current one stays.
        if (tileSource == null) return;
        if (tileLayer == null) {
            // Only the first source creates the base layer and sets the theme; later sources are
            // swapped into that layer.
            tileLayer = map.setBaseMap(tileSource);
            map.setTheme(VtmThemes.DEFAULT);
        } else
            tileLayer.setTileSource(tileSource);
        // Drops the tiles already loaded from the previous source.
        map.clearMap();
    }

    /**
     * Browsing asks for the box shown once the map has stopped for a second.
     */
    void onMapMoved() {
        // Example: moves at 0 s, 0.4 s and 0.9 s leave a single request, sent at 1.9 s.
        handler.removeCallbacks(browseTask);
        handler.postDelayed(browseTask, 1000);
    }

    void onLocationUpdated(Location location) {
    }

    void onZoneInfo(JSONObject zone, JSONObject near_zone, int near_zone_distance) {
    }

    /**
     * points as GEOLocator hands them: [{groupname, layer:{layername, alerts:[...]}}].
     */
    void showItems(JSONArray points, boolean isDynamicData) {
        // Each call replaces all markers of one layer; the other layer keeps its items.
        ItemizedLayer layer = isDynamicData ? dynLayer : alertLayer;
        TreeMap<String, UserGroup> groups = ((MainActivity) getActivity()).getFavGroups();
        layer.removeAllItems();
        for (int i = 0; i < points.length(); i++) {
            JSONObject entry = points.optJSONObject(i);
            // A group name that is not among the favourites gives null. inZoomRange accepts null,
            // and that group's alerts get the default symbol.
            UserGroup group = groups.get(entry.optString("groupname"));
            if (!inZoomRange(group, entry.optJSONObject("layer").optString("layername")))
                continue;
            JSONArray alerts = entry.optJSONObject("layer").optJSONArray("alerts");
            for (int j = 0; alerts != null && j < alerts.length(); j++) {
                JSONObject alert = alerts.optJSONObject(j);
                MarkerItem item = new MarkerItem(alert.optString("id"), alert.optString("alertname"), alert.optString("comment"),
                        new GeoPoint(alert.optDouble("lat"), alert.optDouble("lon")));
                int kind = alert.optInt("kind");
                // kind counts from 1 over the pictograms of the group's alert layers (as DataCache
                // reads getPictosD); dynamic data keeps the default symbol.
                Drawable[] pictos = group != null && !isDynamicData ? group.getPictos() : null;
                // Example: kind 2 with three pictograms uses pictos[1]. Kind 0 or 4 keeps the
                // default arrow, as does a null pictogram.
                if (pictos != null && kind >= 1 && kind <= pictos.length && pictos[kind - 1] != null)
                    item.setMarker(AndroidGraphics.makeMarker(pictos[kind - 1], MarkerSymbol.HotspotPlace.CENTER));
                layer.addItem(item);
            }
        }
        layer.update();
        map.updateMap(true);
    }

    void showPaths(TreeMap<String, List<PolygonDrawable>> dataZones, TreeMap<String, List<GeoPoint>> dataPaths) {
        TreeMap<String, UserGroup> groups = ((MainActivity) getActivity()).getFavGroups();
        // Only the zones added by the previous call are removed, so the layer holds just the
        // latest answer.
        for (PolygonDrawable zone : zones)
            zoneLayer.remove(zone);
        zones.clear();
        for (String key : dataZones.keySet()) {
            // key: "group#layer"
            String[] split = key.split("#");
            // A zone list whose layer is out of the zoom range is skipped whole.
            if (inZoomRange(groups.get(split[0]), split[1]))
                for (PolygonDrawable zone : dataZones.get(key)) {
                    zoneLayer.add(zone);
                    zones.add(zone);
                }
        }
        map.layers().removeAll(paths);
        paths.clear();
        for (String key : dataPaths.keySet()) {
            // key: "group#layer#index"; the colour is that of the layer's first path.
            String[] split = key.split("#");
            UserGroup group = groups.get(split[0]);
            if (!inZoomRange(group, split[1]))
                continue;
            JSONObject layer = group != null ? group.getLayerByName(split[1]) : null;
            JSONArray layerPaths = layer != null ? layer.optJSONArray("paths") : null;
            // A layer without paths, or without a colour on its first path, draws in "#FF0000".
            String color = layerPaths != null && layerPaths.length() > 0 ? layerPaths.optJSONObject(0).optString("layerpath_color", "#FF0000") : "#FF0000";
            // The width is 4 density-independent pixels, which is 8 px at density 2.
            PathLayer path = new PathLayer(map, org.oscim.backend.canvas.Color.parseColor(color), 4 * getResources().getDisplayMetrics().density);
            path.setPoints(dataPaths.get(key));
            paths.add(path);
        }
        map.layers().addAll(paths);
        zoneLayer.update();
        map.updateMap(true);
    }

    /**
     * A favourite's layer is drawn only while the map's zoom level lies within the range set in
     * the groups dialog (zmin..zmax); a layer not found there is drawn at every zoom level.
     */
    private boolean inZoomRange(UserGroup group, String layerName) {
        JSONObject layer = group != null ? group.getLayerByName(layerName) : null;
        int zoom = map.getMapPosition().getZoomLevel();
        // && binds tighter than ||, so a null layer passes and a found layer is tested against its
        // range. With zmin 10 and zmax 16, zoom 14 passes and zoom 17 does not. A missing zmin or
        // zmax reads as 0 through optInt.
        return layer == null || layer.optInt("zmin") <= zoom && zoom <= layer.optInt("zmax");
    }

    void clearData() {
        alertLayer.removeAllItems();
        dynLayer.removeAllItems();
        // Empty maps make showPaths remove the current zones and path layers and redraw the map.
        showPaths(new TreeMap<>(), new TreeMap<>());
    }

    /**
     * Progress of an area caching task (map source dialog, code 30).
     */
    CacheManager.CacheManagerCallback getCacheCallback() {
        // CacheManager posts these on the main looper, so they can touch the progress bar
        // directly.
        return new CacheManager.CacheManagerCallback() {
            public void downloadStarted() {
                cache_progress.setProgress(0);
                cache_progress.setVisibility(View.VISIBLE);
            }

            public void setPossibleTilesInArea(int total) {
                // The bar's maximum is the number of tiles in the box over all zoom levels. Its
                // progress is the number of tiles handled, failed ones included.
                cache_progress.setMax(total);
            }

            public void updateProgress(int progress, int currentZoomLevel, int zoomMin, int zoomMax) {
                cache_progress.setProgress(progress);
            }

            public void onTaskComplete() {
                cache_progress.setVisibility(View.GONE);
                // Shows the same message as onTaskFailed, with 0 as the error count.
                Toast.makeText(getActivity(), getString(R.string.downloadcomplete) + 0 + getString(R.string.errors), Toast.LENGTH_LONG).show();
            }

            public void onTaskFailed(int errors) {
                cache_progress.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.downloadcomplete) + errors + getString(R.string.errors), Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Fills the POI panel with the trimmed title and the marker bitmap rotated by rotation. It touches
     * views, so it must run on the UI thread.
     */
    static class PoiPanelTask implements Runnable {
        final MarkerSymbol symbol;
        final String poiText;
        final boolean hide;
        final float rotation;
        /**
         * Holds the fragment rather than its views, and reads the views only when run.
         */
        final MapsFragment fragment;

        PoiPanelTask(MapsFragment fragment, String poiText, MarkerSymbol symbol, float rotation, boolean hide) {
            this.fragment = fragment;
            this.poiText = poiText;
            this.symbol = symbol;
            this.rotation = rotation;
            this.hide = hide;
        }

        public void run() {
            this.fragment.poi_title.setText(this.poiText.trim());
            this.fragment.poi_image.setImageBitmap(AndroidGraphics.getBitmap(this.symbol.getBitmap()));
            this.fragment.poi_image.setRotation(this.rotation);
            // When hide is set, clicking dyndata_setall runs that button's own handler.
            if(this.hide)
                this.fragment.dyndata_setall.performClick();
        }
    }
}
