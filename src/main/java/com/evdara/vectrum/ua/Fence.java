/*
 * Holds a circular zone around a point and latches once a location falls inside it: checkEntered
 * measures the distance with MyMath.mercDistance and sets entered when that distance is within the
 * radius, and nothing in the class ever clears the flag.
 */
package com.evdara.vectrum.ua;

import android.location.Location;
import android.util.Log;

import com.evdara.vectrum.ua.utils.MyMath;

import org.oscim.core.GeoPoint;

public class Fence {

    private int id;
    private float radius;
    private GeoPoint node;
    private boolean entered;

    public Fence(int id, float r, GeoPoint point) {
        this.id = id;
        radius = r;
        node = point;
        entered = false;
    }

    public int getID() {
        return id;
    }

    public float getRadius() {
        return radius;
    }

    public GeoPoint getNode() {
        return node;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setRadius(float r) {
        radius = r;
    }

    public void setNode(GeoPoint point) {
        node = point;
    }

    public boolean isEntered() {
        return entered;
    }

    /**
     * Returns the latched state, so a later location outside the radius still returns true; the
     * distance is cast to float and compared in whatever unit mercDistance returns.
     */
    public boolean checkEntered(Location location) {
        GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
        if ((float) MyMath.mercDistance(node, point) <= radius) {
            entered = true;
        }
        return entered;
    }

    private void logDebug(String debug) {
        Log.d("evdara", " ### FENCE ###  " + debug);
    }
}
