package com.obmeren.sdk.ibeacon.device.beacon;

import com.obmeren.sdk.ibeacon.device.BluetoothLeDevice;

import java.util.Arrays;

public final class BeaconUtils {
    public static final int APPLE_COMPANY_ID = 0x004C;
    private static final int IBEACON_TYPE = 0x02;
    private static final int IBEACON_LENGTH = 0x15;

    /**
     * An iBeacon is Apple's manufacturer data that starts with type 0x02 and length 0x15 and holds
     * those 21 bytes: UUID, major, minor and measured power.
     */
    public static BeaconType getBeaconType(BluetoothLeDevice device) {
        byte[] data = getIBeaconData(device);
        return data != null ? BeaconType.IBEACON : BeaconType.NOT_A_BEACON;
    }

    /**
     * The 21 bytes after type and length, or null when the device is no iBeacon.
     */
    public static byte[] getIBeaconData(BluetoothLeDevice device) {
        byte[] data = device.getScanRecord().getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 2 + IBEACON_LENGTH || data[0] != IBEACON_TYPE || data[1] != IBEACON_LENGTH) {
            return null;
        }
        return Arrays.copyOfRange(data, 2, 2 + IBEACON_LENGTH);
    }
}
