/*
 * Answers whether the active network is connected, using the system connectivity service.
 */
package com.caldedex.lagutimur;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A device with no active network gives null, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
