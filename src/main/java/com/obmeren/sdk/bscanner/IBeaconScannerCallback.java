/*
 * Declares the listener for an iBeacon scan: a found beacon with its promotion, a lost beacon with
 * a list of beacons, the scan's end, a failure code and a missing permission.
 */
package com.obmeren.sdk.bscanner;

import com.obmeren.sdk.bscanner.model.IBeacon;
import com.obmeren.sdk.bscanner.model.Promotion;

import java.util.List;

/**
 * Receives the results of BScanner.startIBeaconScanning.
 */
public interface IBeaconScannerCallback {
    void onIBeaconDeviceFound(IBeacon iBeacon, Promotion promotion);

    void onIBeaconDeviceLose(IBeacon iBeacon, List<IBeacon> iBeacons);

    void onIBeaconScanFinished();

    void onScanFailed(int errorCode);

    void onPermissionNotGranted();
}
