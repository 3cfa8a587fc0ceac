package com.evdara.vectrum.ua;

import android.app.Fragment;
import android.location.Location;

/**
 * Keeps InitActivity's last location across configuration changes; InitActivity retains it.
 */
public class RetainedFragment_Find extends Fragment {

    private Location currentLoc;

    public Location getCurrentLoc() {
        return currentLoc;
    }

    public void setCurrentLoc(Location currentLoc) {
        this.currentLoc = currentLoc;
    }
}
