package com.evdara.vectrum.ua;

import android.location.Location;

import org.json.JSONObject;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Map screen in navigation mode: no POI, so the service works around the GPS fix; the map follows
 * each fix and the POI panel shows the zone the fix is in or near.
 */
public class NaviFragment extends MapsFragment {

    @Override
    Runnable poiPanel(String poiText, MarkerSymbol symbol, float rotation, boolean hide) {
        return new PoiPanelTask(this, poiText, symbol, rotation, hide);
    }

    @Override
    GeoPoint getPOI() {
        return null;
    }

    @Override
    void onMapMoved() {
    }

    @Override
    void onLocationUpdated(Location location) {
        map.setMapPosition(location.getLatitude(), location.getLongitude(), map.getMapPosition().getScale());
    }

    @Override
    void onZoneInfo(JSONObject zone, JSONObject near_zone, int near_zone_distance) {
        if (zone != null)
            poi_title.setText(zone.optString("pname"));
        else if (near_zone != null)
            poi_title.setText(near_zone.optString("pname") + " " + near_zone_distance + " m");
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
        final NaviFragment fragment;

        PoiPanelTask(NaviFragment fragment, String poiText, MarkerSymbol symbol, float rotation, boolean hide) {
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
