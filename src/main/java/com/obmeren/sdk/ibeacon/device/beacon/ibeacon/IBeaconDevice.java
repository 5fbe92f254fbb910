package com.obmeren.sdk.ibeacon.device.beacon.ibeacon;

import com.obmeren.sdk.ibeacon.device.BluetoothLeDevice;
import com.obmeren.sdk.ibeacon.device.beacon.BeaconUtils;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The fields of an iBeacon advertisement. The constructor throws IllegalArgumentException for a
 * device that is no iBeacon.
 */
public class IBeaconDevice {
    private final BluetoothLeDevice mDevice;
    private final String mUUID;
    private final int mMajor;
    private final int mMinor;
    private final int mMeasuredPower;

    public IBeaconDevice(BluetoothLeDevice device) {
        byte[] data = BeaconUtils.getIBeaconData(device);
        if (data == null) {
            throw new IllegalArgumentException("not an iBeacon: " + device.getAddress());
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        mDevice = device;
        mUUID = new UUID(buffer.getLong(), buffer.getLong()).toString();
        mMajor = buffer.getShort() & 0xFFFF;
        mMinor = buffer.getShort() & 0xFFFF;
        mMeasuredPower = buffer.get();
    }

    public String getUUID() {
        return mUUID;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getRssi() {
        return mDevice.getRssi();
    }

    /**
     * Metres, from the free-space path loss between the measured power at 1 m and the rssi.
     */
    public double getAccuracy() {
        return Math.pow(10, (mMeasuredPower - getRssi()) / 20.0);
    }
}
