/*
 * Declares the listener for an Eddystone scan: a found beacon with its promotion, a lost beacon
 * with a list of beacons, the end of the scan, a failure code and a missing permission.
 */
package com.obmeren.sdk.bscanner;

import com.obmeren.sdk.bscanner.model.EddyStone;
import com.obmeren.sdk.bscanner.model.Promotion;

import java.util.List;

/**
 * Receives the results of BScanner.startEddyStoneScanning.
 */
public interface EddyStoneScannerCallback {
    void onEddyStoneDeviceFound(EddyStone eddyStone, Promotion promotion);

    void onEddyStoneDeviceLose(EddyStone eddyStone, List<EddyStone> eddyStones);

    void onEddyStoneScanFinished();

    void onScanFailed(int errorCode);

    void onPermissionNotGranted();
}
