/*
 * Wraps one BluetoothLeScanner built from the constructor arguments and exposes start and stop
 * calls for Eddystone and iBeacon scanning, plus promo code and notification update sync through
 * singleton managers. Each start call first stores its callback, so that a failed capability check
 * can report through it. Only when the check passes does it register the callback and start the
 * scanner with the constructor's duration. onDestroy hands cleanup to the scanner.
 */
package com.obmeren.sdk.bscanner;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obmeren.sdk.bscanner.net.EnvironmentType;
import com.obmeren.sdk.bscanner.notificationupdate.UpdateNotificationListener;
import com.obmeren.sdk.bscanner.promocode.PromoCodeListener;
import com.obmeren.sdk.bscanner.sdkinfo.SdkInfo;
import com.obmeren.sdk.bscanner.utils.BluetoothUtils;
import com.obmeren.sdk.bscanner.utils.PermissionUtils;

/**
 * A main class of the app
 */

public class BScanner {

    public static final int INFINITY_SCANNING = -1;
    private Context mContext;
    private int mDuration;
    private BluetoothLeScanner mBluetoothLeScanner;
    private String mAppUUID;
    private String mAuthToken;
    private IBeaconScannerCallback mIBeaconScannerCallback;
    private EddyStoneScannerCallback mEddyStoneScannerCallback;

    public BScanner(Context context, int scanDuration, String authToken, String manufacturer, String languageCode, String appUUID, String ibeaconProximityUUID, EnvironmentType environmentType) {
        mContext = context;
        mDuration = scanDuration;
        this.mAppUUID = appUUID;
        this.mAuthToken = authToken;
        mBluetoothLeScanner = new BluetoothLeScanner(mContext, authToken, manufacturer, languageCode, appUUID, environmentType);
        // The proximity UUID is given to the scanner straight after construction, before any scan
        // can be started.
        mBluetoothLeScanner.setIBeaconUUID(ibeaconProximityUUID);
    }

    public void startEddyStoneScanning(EddyStoneScannerCallback eddyStoneScannerCallback) {
        mEddyStoneScannerCallback = eddyStoneScannerCallback;
        // The callback is saved before the check because hasPermission notifies whichever
        // callbacks are already stored when a check fails.
        if (hasPermission()) {
            mBluetoothLeScanner.setEddyStoneScannerCallBack(mEddyStoneScannerCallback);
            mBluetoothLeScanner.startScanDevice(mDuration, true);
        }
    }

    public void stopEddyStoneScanning() {
        mBluetoothLeScanner.stopEddyStoneScanning();
    }

    public void startIBeaconScanning(IBeaconScannerCallback iBeaconScannerCallback) {
        mIBeaconScannerCallback = iBeaconScannerCallback;
        if (hasPermission()) {
            mBluetoothLeScanner.setIBeaconScannerCallback(mIBeaconScannerCallback);
            // Both scan types start through the same scanner and the same duration; only the
            // registered callback differs.
            mBluetoothLeScanner.startScanDevice(mDuration, true);
        }
    }

    public void stopIBeaconScanning() {
        mBluetoothLeScanner.stopIBeaconScanning();
    }

    public void onDestroy() {
        if (mBluetoothLeScanner != null) {
            mBluetoothLeScanner.onDestroy();
        }
    }

    /**
     * Returns true only when the Bluetooth feature, BLE support and location permission checks all
     * pass. On failure it calls onPermissionNotGranted on every stored callback, so a callback
     * kept from an earlier start of the other scan type is notified as well.
     */
    private boolean hasPermission() {

        boolean hasPermission = false;

        if (PermissionUtils.isFeatureAvailable(mContext, PackageManager.FEATURE_BLUETOOTH)
                && BluetoothUtils.isBluetoothLeSupported(mContext)
                && PermissionUtils.hasLocationPermission(mContext)) {
            hasPermission = true;
        } else {
            if (mEddyStoneScannerCallback != null) {
                mEddyStoneScannerCallback.onPermissionNotGranted();
            }
            if (mIBeaconScannerCallback != null) {
                mIBeaconScannerCallback.onPermissionNotGranted();
            }
        }

        return hasPermission;
    }

    /**
     * Set promo code.
     *
     * @param promoCode the promo code
     * @param listener  promo code listener
     */
    public void setPromoCode(String promoCode, PromoCodeListener listener) {
        // Uses the app UUID and auth token captured in the constructor.
        PromoCodeManager.getInstance(mContext).syncPromoCode(mAppUUID, mAuthToken, promoCode, true, listener);
    }

    /**
     * Update notification tracking.
     *
     * @param thirdPartyNotificationId the unique id
     * @param listener                 update notification listener
     */
    public void updateNotification(int thirdPartyNotificationId, UpdateNotificationListener listener) {
        NotificationUpdateManager.getInstance(mContext).syncNotificationUpdates(mAuthToken, thirdPartyNotificationId, true, listener);
    }

    public String getSdkVersion() {
        return SdkInfo.VERSION_NAME;
    }
}
