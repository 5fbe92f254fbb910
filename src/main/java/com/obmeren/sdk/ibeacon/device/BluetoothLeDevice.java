package com.obmeren.sdk.ibeacon.device;

import android.bluetooth.BluetoothDevice;

import com.obmeren.sdk.bscanner.utils.ScanRecordParsing;

/**
 * One sighting of a device: the device, its signal strength and the advertisement, parsed once
 * here for every check that reads it.
 */
public class BluetoothLeDevice {
    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final ScanRecordParsing mScanRecord;
    private final long mTimestamp;

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = ScanRecordParsing.parseFromBytes(scanRecord);
        mTimestamp = timestamp;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }

    public ScanRecordParsing getScanRecord() {
        return mScanRecord;
    }
}
