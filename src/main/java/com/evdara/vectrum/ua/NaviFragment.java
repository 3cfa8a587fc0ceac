package com.evdara.vectrum.ua;

import android.location.Location;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

/**
 * Map screen in navigation mode: no POI, so the service works around the GPS fix; the map follows
 * each fix and the POI panel shows the zone the fix is in or near.
 */
public class NaviFragment extends MapsFragment {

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
}
