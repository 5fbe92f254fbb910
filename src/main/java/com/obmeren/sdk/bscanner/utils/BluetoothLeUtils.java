package com.obmeren.sdk.bscanner.utils;

public final class BluetoothLeUtils {

    /**
     * The Eddystone namespace of an iBeacon UUID: its first 8 and last 12 hex characters, dashes
     * or not. A null, empty or shorter value comes back as it is, without dashes.
     */
    public static String getNameSpaceFromUUID(String uuid) {
        String hex = Utils.removeDashFromString(uuid);
        if (hex == null || hex.length() < 20) {
            return hex;
        }
        return hex.substring(0, 8) + hex.substring(hex.length() - 12);
    }
}
