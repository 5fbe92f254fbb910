/*
 * Caches the system Bluetooth manager and adapter in static volatile fields shared by every
 * caller. getBluetoothAdapter looks them up lazily, or again on refresh, and falls back to the
 * default adapter when no manager is returned. onDestroy clears both so the next call looks them
 * up again, while isBluetoothLeSupported asks the package manager directly.
 */
package com.obmeren.sdk.bscanner.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public final class BluetoothUtils {
    /**
     * 15 000 ms. The scanner checks for lost devices this often, and the model classes compare the
     * time since their last timestamp against this in isStable.
     */
    public static final int DEVICE_LOSE_TIME_INTERVAL_MILLIS = 15 * 1000;
    private volatile static BluetoothManager mBluetoothManager = null;
    private volatile static BluetoothAdapter mBluetoothAdapter = null;

    /**
     * With refresh false, a manager already cached is returned without asking the system again.
     */
    private synchronized static BluetoothManager getBluetoothManager(Context context, boolean refresh) {
        if (refresh) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        } else {
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            }
        }


        return mBluetoothManager;
    }


    /**
     * Refresh always replaces both fields. Otherwise work happens only while the adapter is null,
     * so a null adapter causes another lookup on every call, and the result can stay null on
     * hardware without Bluetooth.
     */
    public synchronized static BluetoothAdapter getBluetoothAdapter(Context context, boolean refresh) {
        if (refresh) {
            mBluetoothManager = getBluetoothManager(context, refresh);
            if (mBluetoothManager == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
            }
        } else {
            if (mBluetoothAdapter == null) {
                mBluetoothManager = getBluetoothManager(context, refresh);
                if (mBluetoothManager == null) {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                } else {
                    mBluetoothAdapter = mBluetoothManager.getAdapter();
                }
            }
        }

        return mBluetoothAdapter;
    }


    public synchronized static boolean isBluetoothLeSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Only drops the cached references, and the next getter call looks both up again.
     */
    public static void onDestroy() {
        try {
            mBluetoothManager = null;
            mBluetoothAdapter = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
