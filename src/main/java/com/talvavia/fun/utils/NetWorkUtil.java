/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi. Both
 * answers come from the active network that the application's connectivity service reports.
 */
package com.talvavia.fun.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvavia.fun.basic.FUNApplication;

/**
 * State of the active network connection.
 */
public class NetWorkUtil {

    public static boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        // A connected mobile network gives false here, while isNetworkConnected gives true for it.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) FUNApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network, so both checks return false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
