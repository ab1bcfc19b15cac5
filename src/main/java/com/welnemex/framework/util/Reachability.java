/*
 * Checks only that Android reports an active, connected network and sends nothing to the cloud. A
 * missing ConnectivityManager or no active network counts as unreachable.
 */
package com.welnemex.framework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Whether the device can reach the cloud at all.
 */
public class Reachability {

    private Reachability() {
    }

    public static boolean isChromaCloudReachable(@NotNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
