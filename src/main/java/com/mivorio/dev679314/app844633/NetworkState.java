/*
 * Looks up the active network through the context that MivorioApplication keeps, and answers false
 * from every check when there is no context, no connectivity service or no active network.
 */
package com.mivorio.dev679314.app844633;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online, and over which network, from ConnectivityManager.
 */
public final class NetworkState {
    private NetworkState() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = MivorioApplication.getContext();
        // The context is null until MivorioApplication.onCreate has run, so any earlier call reads
        // as offline.
        if (context == null)
            return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiAvailable() {
        NetworkInfo info = activeNetwork();
        // The network must be both connected and of this type, so a Wi-Fi network that is still
        // connecting counts as unavailable.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean isMobileAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
