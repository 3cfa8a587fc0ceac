package com.evdara.vectrum.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION; tells its listeners whether a network
 * is connected each time the broadcast arrives.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private final Set<NetworkStateReceiverListener> listeners = new LinkedHashSet<>();
    /**
     * The state of the last broadcast, null before the first one. Registering delivers the sticky
     * broadcast, so this is known soon after registration.
     */
    private Boolean connected = null;

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
        connected = (ni != null) && ni.isConnected();
        // A copy, so a listener may remove itself while being told.
        for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
            notifyState(listener);
        }
    }

    /**
     * Adds the listener and, once a broadcast has arrived, tells it the last state at once:
     * GEOLocator registers in onCreate but adds itself only in startDataUpdates, and learns the
     * connection from nothing else.
     */
    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
        notifyState(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    private void notifyState(NetworkStateReceiverListener listener) {
        if (connected == null) return;
        if (connected)
            listener.networkAvailable();
        else
            listener.networkUnavailable();
    }
}
