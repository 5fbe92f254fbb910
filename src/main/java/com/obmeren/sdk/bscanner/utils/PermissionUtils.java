/*
 * Checks device features and location permission before a scan. isFeatureAvailable asks the
 * package manager, and the permission checks go through this process's own pid and uid.
 */
package com.obmeren.sdk.bscanner.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionUtils {

    public static boolean isFeatureAvailable(Context context, String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    /**
     * Coarse or fine location, either is enough for a BLE scan.
     */
    public static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean isGranted(Context context, String permission) {
        // Passing this process's pid and uid returns the app's own current grant for the
        // permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
