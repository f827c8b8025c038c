/*
 * Checks connectivity with the context UIUtils holds, so UIUtils.init must have run first.
 */
package com.quadavan.privilege.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Whether an active network is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) UIUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection at all.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
