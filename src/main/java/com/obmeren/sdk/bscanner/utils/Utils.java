/*
 * Two helpers: removing dashes from strings such as UUIDs, and checking for a connected network
 * through ConnectivityManager.
 */
package com.obmeren.sdk.bscanner.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Utils {

    /**
     * A null string stays null.
     */
    public static String removeDashFromString(String string) {
        return string != null ? string.replace("-", "") : null;
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as offline.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
