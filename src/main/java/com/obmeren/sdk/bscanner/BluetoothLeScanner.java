/*
 * Runs a Bluetooth LE scan and turns the sightings into server lookups. Below Lollipop it uses the
 * adapter's LeScanCallback path, and from Lollipop on it uses the android.bluetooth.le scanner.
 * Each advertisement is handed to a LeScanParser on a thread pool, and parsed beacons come back
 * through BluetoothLeScannerListener, are reposted to the main looper and are kept in per-address
 * maps. An address new to its map is posted via postDeviceData, and the app callback fires only on
 * a successful response while scanning. A repeating main-looper task reports stable entries as
 * lost. startScanDevice marks scanning and runs setup one second later, while stopScanDevice, the
 * duration timeout or onDestroy tear it down.
 */
package com.obmeren.sdk.bscanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obmeren.sdk.bscanner.model.EddyStone;
import com.obmeren.sdk.bscanner.model.EddyStoneRequest;
import com.obmeren.sdk.bscanner.model.IBeacon;
import com.obmeren.sdk.bscanner.model.IBeaconRequest;
import com.obmeren.sdk.bscanner.model.Promotion;
import com.obmeren.sdk.bscanner.net.ConnectivityChangeBroadcastReceiver;
import com.obmeren.sdk.bscanner.net.EnvironmentType;
import com.obmeren.sdk.bscanner.net.VolleyHelper;
import com.obmeren.sdk.bscanner.sdkinfo.SdkInfo;
import com.obmeren.sdk.bscanner.utils.BluetoothLeUtils;
import com.obmeren.sdk.bscanner.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static com.obmeren.sdk.bscanner.BScannerManager.BSCANNER_TAG;
import static com.obmeren.sdk.bscanner.BScannerManager.postDeviceData;
import static com.obmeren.sdk.bscanner.utils.BluetoothUtils.getBluetoothAdapter;
import static com.obmeren.sdk.bscanner.utils.LogUtils.LOGE;
import static com.obmeren.sdk.bscanner.utils.LogUtils.LOGI;
import static com.obmeren.sdk.bscanner.utils.Utils.isInternetConnected;
import static com.obmeren.sdk.bscanner.utils.Utils.removeDashFromString;

/**
 * Implements LeScanCallback only for the pre-Lollipop path, where this instance itself is passed
 * to startLeScan and stopLeScan. Its fields are touched from the main looper, the scan callback
 * threads and the pool threads.
 */
final class BluetoothLeScanner implements BluetoothAdapter.LeScanCallback {
    private static final String TAG = BluetoothLeScanner.class.getSimpleName();
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Available processors minus one, clamped to 1..3: with 8 cores it is min(7,3)=3, and with 1
     * core it is max(1,0)=1. The queue in getExecutorService is unbounded, so extra tasks wait
     * there rather than start threads beyond this size.
     */
    private static final int CORE_POOL_SIZE = Math.max(1, Math.min(CPU_COUNT - 1, 3));
    private static final int MAXIMUM_POOL_SIZE = Integer.MAX_VALUE;
    private static final int KEEP_ALIVE_TIME = 4;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * A null listener means that beacon kind is not wanted. Each stop method checks the other
     * listener to decide whether the whole scan ends.
     */
    private EddyStoneScannerCallback mEddyStoneScannerCallback;
    private IBeaconScannerCallback mIBeaconScannerCallback;
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    /**
     * All four handlers use the main looper. onDestroy nulls them, and the device-found runnables
     * check for that before handling.
     */
    private Handler mHandler;
    private Handler mStartBluetoothHandler;
    private Handler mDeviceLoseHandler;
    private Handler mDeviceFoundHandler;
    private ExecutorService mExecutorService;
    private List<ScanFilter> mFilters;
    private ScanSettings mSettings;
    private android.bluetooth.le.BluetoothLeScanner mBluetoothLeScanner;
    private GetScanCallback mGetScanCallback;
    /**
     * Kept without dashes. It and the namespace derived from it are handed to every LeScanParser
     * created afterwards.
     */
    private String mIBeaconUUID;
    private String mEddyStoneNameSpace;
    /**
     * Milliseconds, read by the setup runnable, so it is also overwritten by a call that stops.
     */
    private int mDuration;
    /**
     * Set before the delayed setup and cleared in stopScanDevice. The Volley responses read it to
     * drop results that arrive after a stop.
     */
    private boolean mScanning;
    /**
     * Keeps the lost-device check from being posted twice on its handler.
     */
    private boolean mDeviceLoseCallbackWorking;
    private String mAuthToken;
    private String mManufacturer;
    private String mLanguageCode;
    private ConnectivityChangeBroadcastReceiver mConnectivityChangeReceiver;
    /**
     * A one-shot listener together with the count of accepted scan results since setScanStatus.
     */
    private ScanStatus mScanStatus;
    private int mScanStatusIncrement;
    private String mAppUuid;


    /**
     * mContext must be assigned before registerConnectivityBroadcastReceiver, which registers
     * through it and silently swallows any failure. The environment type is written to preferences
     * only when it is not null.
     */
    BluetoothLeScanner(Context context, String authToken, String manufacturer, String languageCode, String appUuid, EnvironmentType environmentType) {
        mScanning = false;
        LOGI(TAG, "BluetoothLeScanner: " + SdkInfo.VERSION_NAME);
        LOGI(TAG, "EnvironmentType: " + environmentType);
        mHandler = new Handler(Looper.getMainLooper());
        mStartBluetoothHandler = new Handler(Looper.getMainLooper());
        mDeviceLoseHandler = new Handler(Looper.getMainLooper());
        mDeviceFoundHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        this.mAuthToken = authToken;
        this.mManufacturer = manufacturer;
        this.mLanguageCode = languageCode;
        this.mAppUuid = appUuid;
        if (environmentType != null)
            BScannerPreferenceManager.getInstance(context).setEnvironmentType(environmentType.toString());
        registerConnectivityBroadcastReceiver();
        BScannerPreferenceManager.getInstance(context).setStoreLogIntoFile(true);
    }

    /**
     * Resets the count so the status fires on the fourth accepted result after this call. Calls 1
     * to 3 raise it to 3, and call 4 makes it 4 > 3, so scanStarted runs once.
     */
    public void setScanStatus(ScanStatus scanStatus) {
        this.mScanStatusIncrement  = 0;
        this.mScanStatus = scanStatus;
    }

    public void setEddyStoneScannerCallBack(EddyStoneScannerCallback eddyStoneScannerCallback) {
        LOGI(TAG, "setEddyStoneScannerCallBack");
        this.mEddyStoneScannerCallback = eddyStoneScannerCallback;
    }

    public void setIBeaconScannerCallback(IBeaconScannerCallback iBeaconScannerCallback) {
        LOGI(TAG, "setIBeaconScannerCallback");
        this.mIBeaconScannerCallback = iBeaconScannerCallback;
    }

    /**
     * Builds a fresh pool for every setup, because stopScanDevice shuts the previous one down with
     * shutdownNow and a shut-down pool rejects new tasks.
     */
    private ExecutorService getExecutorService() {
        return new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<Runnable>());
    }

    private boolean isScanning() {
        return this.mScanning;
    }

    private void setScanning(boolean scanning) {
        this.mScanning = scanning;
    }

    /**
     * The namespace is derived from the dashless form, not from the raw argument.
     */
    public void setIBeaconUUID(String uuid) {
        LOGI(TAG, "setIBeaconUUID: " + ((uuid != null) ? uuid : "null"));
        this.mIBeaconUUID = removeDashFromString(uuid);
        this.mEddyStoneNameSpace = BluetoothLeUtils.getNameSpaceFromUUID(mIBeaconUUID);
    }

    /**
     * With no iBeacon listener the whole scan stops, and stopScanDevice notifies and detaches the
     * Eddystone listener itself. Otherwise only the Eddystone listener is told it finished and
     * detached, while scanning goes on for iBeacons.
     */
    public void stopEddyStoneScanning() {
        LOGI(TAG, "stopEddyStoneScanning");
        if (mIBeaconScannerCallback == null) {
            stopScanDevice();
        } else {
            if (mEddyStoneScannerCallback != null)
                mEddyStoneScannerCallback.onEddyStoneScanFinished();
            setEddyStoneScannerCallBack(null);
        }
    }

    /**
     * Mirrors stopEddyStoneScanning with the roles swapped: the radio stops only when no Eddystone
     * listener remains.
     */
    public void stopIBeaconScanning() {
        LOGI(TAG, "stopIBeaconScanning");
        if (mEddyStoneScannerCallback == null) {
            stopScanDevice();
        } else {
            if (mIBeaconScannerCallback != null)
                mIBeaconScannerCallback.onIBeaconScanFinished();
            setIBeaconScannerCallback(null);
        }
    }

    /**
     * Tears down everything setup created, and the order matters. Pending timeout and setup
     * runnables are removed first so neither runs after the stop. Scanning is cleared before the
     * radio stops, so late Volley responses skip their callbacks. The pool is then shut down and
     * listeners are told they finished, before they are detached.
     */
    private void stopScanDevice() {
        LOGI(TAG, "stopScanDevice");
        try {
            // Returns when not scanning, so repeated stops do nothing. A stop during the
            // one-second delay still passes this check, because scanning was already marked true,
            // and it removes the pending setup.
            if (mContext == null || !isScanning()) return;
            if (mHandler != null)
                mHandler.removeCallbacks(bleScanStopTimeout);
            if (mStartBluetoothHandler != null)
                mStartBluetoothHandler.removeCallbacks(mBleSetupRunnable);
            removeDeviceLoseCallback();
            mEddyStoneHashMap.clear();
            mIBeaconHashMap.clear();
            setScanning(false);
            if (mBluetoothAdapter != null) {
                // Uses the same API level test as setup, so the scan stops through the path that
                // started it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    mBluetoothAdapter.stopLeScan(this);
                else if (mBluetoothLeScanner != null && mGetScanCallback != null)
                    mBluetoothLeScanner.stopScan(mGetScanCallback);
            }
            try {
                if (mExecutorService != null && !mExecutorService.isShutdown())
                    mExecutorService.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mEddyStoneScannerCallback != null)
                mEddyStoneScannerCallback.onEddyStoneScanFinished();
            if (mIBeaconScannerCallback != null)
                mIBeaconScannerCallback.onIBeaconScanFinished();
            // Cancels queued requests tagged TAG, the same value the device handlers pass to
            // postDeviceData.
            VolleyHelper.getInstance(mContext).getRequestQueue().cancelAll(TAG);
            setEddyStoneScannerCallBack(null);
            setIBeaconScannerCallback(null);
        } catch (OutOfMemoryError e) {
            LOGE(TAG, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * duration is in milliseconds, and zero or less means no automatic stop. Passing false for
     * start stops the scan instead of starting it.
     */
    public void startScanDevice(int duration, boolean start) {
        mDuration = duration;
        LOGI(TAG, "startScanDevice");
        try {
            if (mContext == null)
                return;
            if (start) {
                // A start while already scanning is ignored, and this includes the one-second
                // window before setup runs.
                if (isScanning())
                    return;
                mBluetoothAdapter = getBluetoothAdapter(mContext, true);
                // enable() returns before the adapter is actually on. The scan itself is started
                // only by the delayed setup runnable.
                enableBluetoothIfDisable();
                // Marked before the delay, so a second start within it is ignored and a stop within
                // it removes the pending setup.
                setScanning(true);
                // Scans start one second from now, so a positive duration ends about duration plus
                // one second after this call. For example, startScanDevice(10000, true) stops at
                // roughly 11 s.
                mStartBluetoothHandler.postDelayed(mBleSetupRunnable, 1000);
            }
            else
                stopScanDevice();
        } catch (OutOfMemoryError e) {
            LOGE(TAG, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableBluetoothIfDisable() {
        try {
            if (mBluetoothAdapter != null) {
                // Only a disabled adapter is switched on. Any exception from the call is logged
                // and the start continues.
                if (!mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.enable();
            }
        } catch (Exception e) {
            LOGE(BluetoothLeScanner.class.getSimpleName(), e.getMessage() != null ? e.getMessage() : "not able to start bluetooth");
        }
    }

    /**
     * This runs on the main looper one second after startScanDevice, which has already marked
     * scanning true, so stopScanDevice can tear it down from the start on.
     */
    private Runnable mBleSetupRunnable = new Runnable() {
        @Override
        public void run() {
            // The pool is created before the scan starts, because onLeScanParser drops every
            // result while mExecutorService is null.
            startDeviceLoseCallbackIfRequired();
            mExecutorService = getExecutorService();
            if (mBluetoothAdapter != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    mBluetoothAdapter.startLeScan(BluetoothLeScanner.this);
                else {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    // An empty filter list applies no filtering, so every advertisement reaches
                    // GetScanCallback and filtering is left to LeScanParser.
                    mSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    mFilters = new ArrayList<>();
                    if (mBluetoothLeScanner != null && mSettings != null) {
                        mGetScanCallback = new GetScanCallback();
                        mBluetoothLeScanner.startScan(mFilters, mSettings, mGetScanCallback);
                    }
                }
            }
            // Zero or a negative duration posts no timeout, so the scan runs until stopped.
            if (mDuration > 0) {
                if (mHandler != null)
                    mHandler.postDelayed(bleScanStopTimeout, mDuration);
            }
        }
    };

    private void startDeviceLoseCallbackIfRequired() {
        // The flag is set before posting, so a second call before removeDeviceLoseCallback posts
        // nothing.
        if (!mDeviceLoseCallbackWorking && mDeviceLoseHandler != null) {
            mDeviceLoseCallbackWorking = true;
            mDeviceLoseHandler.postDelayed(mDeviceLoseCallback, BluetoothUtils.DEVICE_LOSE_TIME_INTERVAL_MILLIS);
        }
    }

    private void removeDeviceLoseCallback() {
        if (mDeviceLoseHandler != null) {
            mDeviceLoseHandler.removeCallbacks(mDeviceLoseCallback);
            // Clearing the flag lets the next setup, or the check's own rescheduling, post again.
            mDeviceLoseCallbackWorking = false;
        }
    }

    /**
     * Runs on the main looper, the same thread as the device-found handlers, every
     * DEVICE_LOSE_TIME_INTERVAL_MILLIS. Each map is iterated over a copy, because removing entries
     * while iterating the live values would throw ConcurrentModificationException. Every lost
     * entry is reported with a snapshot of what remains after its removal.
     */
    private Runnable mDeviceLoseCallback = new Runnable() {
        @Override
        public void run() {
            LOGI(TAG, "mDeviceLoseCallback");
            // Device Lose Callback processing for EddyStone
            if (mEddyStoneScannerCallback != null) {
                for (EddyStone eddyStone : new ArrayList<>(mEddyStoneHashMap.values())) {
                    if (eddyStone.isStable()) {
                        mEddyStoneHashMap.remove(eddyStone.address);
                        mEddyStoneScannerCallback.onEddyStoneDeviceLose(eddyStone, new ArrayList<>(mEddyStoneHashMap.values()));
                    }
                }
            } else {
                // With no listener for a kind, its entries are dropped, so a later listener treats
                // those addresses as new and posts them again.
                if (!mEddyStoneHashMap.isEmpty())
                    mEddyStoneHashMap.clear();
            }
            // Device Lose Callback processing for IBeacon
            if (mIBeaconScannerCallback != null) {
                for (IBeacon iBeacon : new ArrayList<>(mIBeaconHashMap.values())) {
                    if (iBeacon.isStable()) {
                        mIBeaconHashMap.remove(iBeacon.address);
                        mIBeaconScannerCallback.onIBeaconDeviceLose(iBeacon, new ArrayList<>(mIBeaconHashMap.values()));
                    }
                }
            } else {
                if (!mIBeaconHashMap.isEmpty())
                    mIBeaconHashMap.clear();
            }
            // Schedule the next lost-device check
            removeDeviceLoseCallback();
            // Reposts the check after clearing the flag, so it repeats until stopScanDevice calls
            // removeDeviceLoseCallback.
            startDeviceLoseCallbackIfRequired();
        }
    };

    private final Runnable bleScanStopTimeout = new Runnable() {
        @Override
        public void run() {
            try {
                // On OutOfMemoryError the stop is tried a second time, and other exceptions are
                // only logged.
                stopScanDevice();
            } catch (OutOfMemoryError e) {
                stopScanDevice();
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    };

    @TargetApi(21)
    private class GetScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                // Passes the raw record bytes into the same parser as the legacy path. A result
                // without a scan record throws a NullPointerException here, which is caught and
                // logged.
                onLeScanParser(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            } catch (OutOfMemoryError e) {
                stopScanDevice();
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }

        /**
         * Left empty: the settings built in setup request no report delay, so results come through
         * onScanResult.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

        }

        /**
         * On failure the adapter is switched off. A background thread polls every 500 ms, for at
         * most 10 s, until the state reads STATE_OFF and then switches it back on. It holds the
         * adapter itself, as onDestroy may clear the field meanwhile. Listeners get the error code
         * right away and are not told when the restart happens.
         */
        @Override
        public void onScanFailed(int errorCode) {
            if (mBluetoothAdapter != null) {
                final BluetoothAdapter bluetoothAdapter = mBluetoothAdapter;
                mBluetoothAdapter.disable();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int state;
                        int polls = 0;
                        do {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            state = bluetoothAdapter.getState();
                        } while (state != BluetoothAdapter.STATE_OFF && ++polls < 20);
                        if (state == BluetoothAdapter.STATE_OFF)
                            bluetoothAdapter.enable();
                    }
                }).start();
            }
            // Both listeners get the error code whether or not an adapter was available to
            // restart.
            if (mEddyStoneScannerCallback != null)
                mEddyStoneScannerCallback.onScanFailed(errorCode);
            if (mIBeaconScannerCallback != null)
                mIBeaconScannerCallback.onScanFailed(errorCode);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        LOGI(TAG, "onLeScan");
        try {
            onLeScanParser(bluetoothDevice, rssi, scanRecord);
        } catch (OutOfMemoryError e) {
            stopScanDevice();
        } catch (Exception e) {
            LOGE(TAG, e.getMessage());
        }
    }

    /**
     * Synchronized so the status counter and the pool check cannot interleave between callback
     * threads. A result is dropped when the pool is null (before setup or after onDestroy), when
     * both listeners are null or when there is no context. After a stop the pool is shut down, so
     * execute throws RejectedExecutionException, which is caught and logged.
     */
    private synchronized void onLeScanParser(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        LOGI(TAG, "onLeScanParser: " + ((bluetoothDevice != null && bluetoothDevice.getAddress() != null) ? bluetoothDevice.getAddress() : "null"));
        if (bluetoothDevice == null || scanRecord == null)
            return;
        try {
            if (mExecutorService != null && (mEddyStoneScannerCallback != null || mIBeaconScannerCallback != null) && mContext != null) {
                if (mScanStatus != null) {
                    mScanStatusIncrement++;
                    if (mScanStatusIncrement > 3) {
                        mScanStatus.scanStarted();
                        mScanStatus = null;
                        // Pinned at 4 with the listener nulled, so scanStarted fires at most once
                        // per setScanStatus.
                        mScanStatusIncrement = 4;
                    }
                }
                // Each advertisement gets its own parser, which captures the listeners and
                // identifiers current at this moment.
                LeScanParser leScanParser = new LeScanParser(mEddyStoneScannerCallback, mIBeaconScannerCallback, mContext, bluetoothDevice, rssi, scanRecord, this.mIBeaconUUID, this.mEddyStoneNameSpace, mBluetoothScannerListener);
                mExecutorService.execute(leScanParser);
            }
        } catch (OutOfMemoryError e) {
            stopScanDevice();
        } catch (Exception e) {
            LOGE(TAG, e.getMessage());
        }
    }

    /**
     * Given to every LeScanParser. Whatever thread calls it, handling is reposted to the main
     * looper so the maps are updated there. The null check inside run skips posts that were queued
     * before onDestroy nulled the handler.
     */
    private BluetoothLeScannerListener mBluetoothScannerListener = new BluetoothLeScannerListener() {
        @Override
        public void onEddyStoneDeviceFound(final EddyStone eddyStone) {
            mDeviceFoundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDeviceFoundHandler != null)
                        handleEddyStoneDeviceFound(eddyStone);
                }
            });

        }

        @Override
        public void onIBeaconDeviceFound(final IBeacon iBeacon) {
            mDeviceFoundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDeviceFoundHandler != null)
                        handleIBeaconDeviceFound(iBeacon);
                }
            });
        }
    };

    public interface BluetoothLeScannerListener {
        void onEddyStoneDeviceFound(EddyStone eddyStone);

        void onIBeaconDeviceFound(IBeacon iBeacon);
    }

    /**
     * Keyed by device address and written on the main looper. They are cleared by stopScanDevice
     * and pruned by the lost-device check.
     */
    private HashMap<String, EddyStone> mEddyStoneHashMap = new HashMap<>();
    private HashMap<String, IBeacon> mIBeaconHashMap = new HashMap<>();

    /**
     * A known address gets its entry replaced by the newer object with a fresh timestamp, and
     * nothing is sent. A new address is stored and posted only when online, so an offline sighting
     * is not kept and the same address is tried again on its next sighting. A failed request is
     * only logged and its entry stays, so that address is not posted again until it is reported
     * lost or the maps are cleared.
     */
    private synchronized void handleIBeaconDeviceFound(final IBeacon iBeacon) {
        LOGI(TAG, "handleIBeaconDeviceFound");
        if (TextUtils.isEmpty(iBeacon.address))
            return;
        if (mIBeaconHashMap.get(iBeacon.address) != null) {
            LOGI(TAG, "mIBeaconHashMap.get(iBeacon.address) != null");
            replaceIBeaconValueIfRequired(mIBeaconHashMap.get(iBeacon.address), iBeacon);
            iBeacon.timestamp = System.currentTimeMillis();
            mIBeaconHashMap.put(iBeacon.address, iBeacon);
        } else {
            LOGI(TAG, "mIBeaconHashMap.get(iBeacon.address) == null");
            iBeacon.timestamp = System.currentTimeMillis();
            if (isInternetConnected(mContext)) {
                mIBeaconHashMap.put(iBeacon.address, iBeacon);
                postDeviceData(mContext, TAG, true, buildIBeaconRequest(iBeacon), new Response.Listener<Promotion>() {
                    @Override
                    public void onResponse(Promotion promotion) {
                        // The listener fires only for a successful promotion that arrives while
                        // still scanning, and only if an iBeacon listener is still attached.
                        if (promotion.success && mScanning && mIBeaconScannerCallback != null)
                            mIBeaconScannerCallback.onIBeaconDeviceFound(iBeacon, promotion);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LOGE(TAG, "VolleyError: " + (error != null && !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : "null"));
                    }
                });
            } else {
                LOGE(TAG, "No Internet Connection");
            }
        }
    }

    /**
     * Combines the constructor's account fields with the beacon's uuid, major and minor. After
     * onDestroy the account fields are null.
     */
    private IBeaconRequest buildIBeaconRequest(IBeacon iBeacon) {
        IBeaconRequest iBeaconRequest = new IBeaconRequest();
        iBeaconRequest.authToken = mAuthToken;
        iBeaconRequest.languageCode = mLanguageCode;
        iBeaconRequest.manufacturer = mManufacturer;
        iBeaconRequest.appUuid = mAppUuid;
        iBeaconRequest.uuid = iBeacon.uuid;
        iBeaconRequest.major = iBeacon.major;
        iBeaconRequest.minor = iBeacon.minor;
        return iBeaconRequest;
    }

    /**
     * Only the device name carries over, so a sighting parsed without a name keeps the earlier
     * name.
     */
    private void replaceIBeaconValueIfRequired(IBeacon iBeaconOld, IBeacon iBeaconNew) {
        if (TextUtils.isEmpty(iBeaconNew.deviceName))
            iBeaconNew.deviceName = iBeaconOld.deviceName;
    }

    /**
     * Follows the same rules as handleIBeaconDeviceFound, but posts with false and an Eddystone
     * request built from namespace and instance.
     */
    private synchronized void handleEddyStoneDeviceFound(final EddyStone eddyStone) {
        if (TextUtils.isEmpty(eddyStone.address))
            return;
        if (mEddyStoneHashMap.get(eddyStone.address) != null) {
            replaceEddyStoneValueIfRequired(mEddyStoneHashMap.get(eddyStone.address), eddyStone);
            eddyStone.timestamp = System.currentTimeMillis();
            mEddyStoneHashMap.put(eddyStone.address, eddyStone);
        } else {
            eddyStone.timestamp = System.currentTimeMillis();
            if (isInternetConnected(mContext)) {
                mEddyStoneHashMap.put(eddyStone.address, eddyStone);
                postDeviceData(mContext, TAG, false, buildEddyStoneRequest(eddyStone), new Response.Listener<Promotion>() {
                    @Override
                    public void onResponse(Promotion promotion) {
                        if (promotion.success && mScanning && mEddyStoneScannerCallback != null)
                            mEddyStoneScannerCallback.onEddyStoneDeviceFound(eddyStone, promotion);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LOGE(TAG, "VolleyError: " + (error != null && !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : "null"));
                    }
                });
            } else {
                LOGE(TAG, "No Internet Connection");
            }
        }
    }

    private EddyStoneRequest buildEddyStoneRequest(EddyStone eddyStone) {
        EddyStoneRequest eddyStoneRequest = new EddyStoneRequest();
        eddyStoneRequest.authToken = mAuthToken;
        eddyStoneRequest.manufacturer = mManufacturer;
        eddyStoneRequest.languageCode = mLanguageCode;
        eddyStoneRequest.appUuid = mAppUuid;
        eddyStoneRequest.namespace = eddyStone.nameSpace;
        eddyStoneRequest.instance = eddyStone.instance;
        return eddyStoneRequest;
    }

    /**
     * Fills the name, namespace and instance from the stored entry whenever the newer sighting
     * parsed them as empty, so the replacement never loses a value known earlier.
     */
    private synchronized void replaceEddyStoneValueIfRequired(EddyStone eddyStoneOld, EddyStone eddyStoneNew) {
        if (TextUtils.isEmpty(eddyStoneNew.deviceName))
            eddyStoneNew.deviceName = eddyStoneOld.deviceName;
        if (TextUtils.isEmpty(eddyStoneNew.nameSpace))
            eddyStoneNew.nameSpace = eddyStoneOld.nameSpace;
        if (TextUtils.isEmpty(eddyStoneNew.instance))
            eddyStoneNew.instance = eddyStoneOld.instance;
    }

    public void onDestroy() {
        try {
            // Stops first, because stopScanDevice returns at once when mContext is null and needs
            // the handlers and pool that are nulled below.
            stopScanDevice();
            // Unregister while the context is still available
            unregisterConnectionBroadcastReceiver();
            mEddyStoneScannerCallback = null;
            mIBeaconScannerCallback = null;
            mHandler = null;
            mStartBluetoothHandler = null;
            mDeviceLoseHandler = null;
            mDeviceFoundHandler = null;
            mContext = null;
            // With the pool null, onLeScanParser drops any late scan results.
            mExecutorService = null;
            mBluetoothLeScanner = null;
            mBluetoothAdapter = null;
            BluetoothUtils.onDestroy();
            mGetScanCallback = null;
            mSettings = null;
            mFilters = null;
            mAuthToken = null;
            mManufacturer = null;
            mLanguageCode = null;
            VolleyHelper.getInstance(mContext).getRequestQueue().cancelAll(BSCANNER_TAG);
        } catch (OutOfMemoryError e) {
            LOGE(TAG, e.getMessage());
        } catch (Exception e) {
            LOGE(TAG, e.getMessage());
        }
    }

    private void registerConnectivityBroadcastReceiver() {
        try {
            mConnectivityChangeReceiver = new ConnectivityChangeBroadcastReceiver();
            // Listens for the connectivity-change broadcast. Any failure to register is swallowed,
            // leaving the scanner without the receiver.
            mContext.registerReceiver(mConnectivityChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception e) {

        }
    }

    private void unregisterConnectionBroadcastReceiver() {
        try {
            // Exceptions are swallowed, which covers a receiver that was created but never
            // registered.
            if (mConnectivityChangeReceiver != null)
                mContext.unregisterReceiver(mConnectivityChangeReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Fired once after setScanStatus, on whatever thread delivered the fourth counted scan result,
     * which is not necessarily the main thread.
     */
    public interface ScanStatus {
        void scanStarted();
    }

}
