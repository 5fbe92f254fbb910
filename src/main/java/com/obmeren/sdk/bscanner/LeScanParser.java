/*
 * Turns one BLE scan result (device, RSSI, raw advertisement bytes) into iBeacon and Eddystone
 * models and hands them to a BluetoothLeScannerListener. Each instance holds a single result and
 * does all its work in run, so it can be handed to a thread or executor. run parses the bytes,
 * fills in a missing name from the device, then tries the iBeacon path and the Eddystone UID path
 * independently, each only when its callback was supplied, so one result can produce both.
 * Optional UUID and namespace strings act as filters before the listener is called.
 */
package com.obmeren.sdk.bscanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.obmeren.sdk.bscanner.model.EddyStone;
import com.obmeren.sdk.bscanner.model.IBeacon;
import com.obmeren.sdk.bscanner.utils.ScanRecordParsing;
import com.obmeren.sdk.bscanner.utils.Utils;
import com.obmeren.sdk.ibeacon.device.BluetoothLeDevice;
import com.obmeren.sdk.ibeacon.device.beacon.BeaconType;
import com.obmeren.sdk.ibeacon.device.beacon.BeaconUtils;
import com.obmeren.sdk.ibeacon.device.beacon.ibeacon.IBeaconDevice;

import static com.obmeren.sdk.bscanner.utils.LogUtils.LOGE;
import static com.obmeren.sdk.bscanner.utils.LogUtils.LOGI;

final class LeScanParser implements Runnable {
    private static final String TAG = LeScanParser.class.getSimpleName();
    /**
     * Service-data key under which the Eddystone frame bytes are looked up in the parsed record.
     */
    private static final ParcelUuid UID_SERVICE =
            ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
    private BluetoothDevice mDevice;
    private int mRssi;
    /**
     * Raw advertisement payload; it is parsed only inside run, never in the constructor.
     */
    private byte[] mScanRecord;
    private IBeaconScannerCallback mIBeaconScannerCallback;
    private EddyStoneScannerCallback mEddyStoneScannerCallback;
    private BluetoothLeScanner.BluetoothLeScannerListener mBluetoothLeScannerListener;
    private Context mContext;
    /**
     * Optional filters: when empty, every parsed beacon of that kind is reported; otherwise only a
     * case-insensitive match is.
     */
    private String mIBeaconUUID;
    private String mEddyStoneNameSpace;

    LeScanParser(EddyStoneScannerCallback eddyStoneScannerCallback, IBeaconScannerCallback iBeaconScannerCallback, Context context, BluetoothDevice device,
                 int rssi, byte[] scanRecord, String iBeaconUUID, String eddyStoneNameSpace, BluetoothLeScanner.BluetoothLeScannerListener bluetoothLeScannerListener) {
        // Only the log line needs this fallback; mDevice is stored even when null, and run then
        // fails inside its try block.
        String macAddress = "null";
        if (device != null && device.getAddress() != null) {
            macAddress = device.getAddress();
        }
        LOGI(TAG, "onLeScanParser2: " + macAddress);
        this.mEddyStoneScannerCallback = eddyStoneScannerCallback;
        this.mIBeaconScannerCallback = iBeaconScannerCallback;
        mContext = context;
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
        mIBeaconUUID = iBeaconUUID;
        mEddyStoneNameSpace = eddyStoneNameSpace;
        this.mBluetoothLeScannerListener = bluetoothLeScannerListener;
    }

    @Override
    public void run() {
        // Any exception from parsing, a null device or a listener call is logged and swallowed, so
        // one bad record ends only this run.
        try {
            ScanRecordParsing record = ScanRecordParsing.parseFromBytes(mScanRecord);
            // check for device name
            if (TextUtils.isEmpty(record.getDeviceName())) {
                record.setDeviceName(mDevice.getName());
            }
            // Without a context nothing is reported at all. The two callback fields are only
            // checked for null here; results always go to mBluetoothLeScannerListener.
            if (mContext != null) {
                if (mIBeaconScannerCallback != null) {
                    // The re-serialised record bytes, not mScanRecord, feed the device model, with
                    // the current time as its timestamp.
                    BluetoothLeDevice bluetoothLeDevice = new BluetoothLeDevice(mDevice, mRssi, record.getBytes(), System.currentTimeMillis());
                    boolean isThisAnIBeacon = isThisAnIBeacon(bluetoothLeDevice);
                    if (isThisAnIBeacon) {
                        LOGI(TAG, "isThisAnIBeacon: " + bluetoothLeDevice.getAddress());
                        handleIBeaconDevice(bluetoothLeDevice, record);
                    } else {
                        LOGI(TAG, "!isThisAnIBeacon: " + bluetoothLeDevice.getAddress());
                    }
                }
                if (mEddyStoneScannerCallback != null) {
                    // A null result means the advertisement carries no service data under that
                    // key, so the Eddystone path is skipped.
                    byte[] eddyStoneUID = record.getServiceData(UID_SERVICE);
                    if (eddyStoneUID != null) {
                        handleEddyStoneDevice(eddyStoneUID, record);
                    }
                }
            }
        } catch (Exception e) {
            LOGE(LeScanParser.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Frame-type byte of an Eddystone UID frame; other frame types fall through the switch and get
     * no namespace or instance.
     */
    private static final byte TYPE_UID = 0x00;

    private void handleEddyStoneDevice(byte[] eddyStoneUID, ScanRecordParsing record) {
        EddyStone eddyStone = new EddyStone();
        eddyStone.address = mDevice.getAddress();
        eddyStone.deviceName = record.getDeviceName();
        eddyStone.rssi = mRssi;
        // Without a Tx Power Level field, the frame's byte 1 gives it: the calibrated power at
        // 0 m, less 41 dB for the power at 1 m that calculateDistance takes.
        eddyStone.txPower = record.getTxPowerLevel() != Integer.MIN_VALUE ? record.getTxPowerLevel() : eddyStoneUID[1] - 41;
        // Distance is derived from the txPower and rssi set just above, so those assignments must
        // come first.
        eddyStone.distance = eddyStone.calculateDistance();
        LOGI(TAG, "handleEddyStoneDevice" + (eddyStone.address != null ? eddyStone.address : "null"));
        try {
            // A UID frame needs at least 18 bytes: type, Tx power, 10 namespace bytes and 6
            // instance bytes. A shorter one throws mid-loop, the catch logs it, nameSpace and
            // instance stay unassigned, and the device is still passed to notify.
            if (eddyStoneUID.length > 0) {
                final byte frameType = eddyStoneUID[0];
                switch (frameType) {
                    case TYPE_UID:
                        StringBuilder stringBuilder = new StringBuilder();
                        StringBuilder nameSpace = new StringBuilder();
                        StringBuilder instance = new StringBuilder();
                        // Bytes 2 to 11 give the namespace as 20 lowercase hex digits; %02x writes
                        // a negative byte such as -1 as ff. The log-only string gets the filler
                        // before byte 6, so 4 bytes, the filler, then 6 bytes make a 36-character
                        // UUID-shaped text.
                        for (int i = 2; i < 12; i++) {
                            nameSpace.append(String.format("%02x", eddyStoneUID[i]));
                            if (i == 6) {
                                stringBuilder.append("-0000-0000-0000-");
                            }
                            stringBuilder.append(String.format("%02x", eddyStoneUID[i]));
                        }
                        // Bytes 12 to 17 give the 12-digit hex instance id.
                        for (int i = 12; i < 18; i++) {
                            instance.append(String.format("%02x", eddyStoneUID[i]));
                        }
                        LOGI(LeScanParser.class.getSimpleName(), "eddyStoneUID: " + stringBuilder);
                        eddyStone.nameSpace = nameSpace.toString();
                        eddyStone.instance = instance.toString();
                        break;
                }
            }
        } catch (Exception e) {
            LOGE(LeScanParser.class.getSimpleName(), e.getMessage());
        }
        notifyEddyStoneDeviceFound(eddyStone);
    }

    private void notifyEddyStoneDeviceFound(EddyStone eddyStone) {
        LOGI(TAG, "notifyEddyStoneDeviceFound" + (eddyStone.address != null ? eddyStone.address : "null") + "nameSpace: " + eddyStone.nameSpace +
                "instance: " + eddyStone.instance);
        // Both ids must be non-empty, so non-UID and truncated frames are dropped here. The
        // namespace filter is compared with the 20 hex digits, ignoring case.
        if (!TextUtils.isEmpty(eddyStone.nameSpace) && !TextUtils.isEmpty(eddyStone.instance)) {
            if (!TextUtils.isEmpty(mEddyStoneNameSpace)) {
                if (mEddyStoneNameSpace.equalsIgnoreCase(eddyStone.nameSpace)) {
                    mBluetoothLeScannerListener.onEddyStoneDeviceFound(eddyStone);
                }
            } else {
                mBluetoothLeScannerListener.onEddyStoneDeviceFound(eddyStone);
            }
        }
    }

    private void handleIBeaconDevice(BluetoothLeDevice bluetoothLeDevice, ScanRecordParsing record) {
        LOGI(TAG, "handleIBeaconDevice");
        IBeaconDevice iBeaconDevice = new IBeaconDevice(bluetoothLeDevice);
        // The device UUID goes through Utils.removeDashFromString before the case-insensitive
        // comparison, so the filter is matched against that form.
        if (!TextUtils.isEmpty(mIBeaconUUID)) {
            if (mIBeaconUUID.equalsIgnoreCase(Utils.removeDashFromString(iBeaconDevice.getUUID()))) {
                notifyIBeaconDeviceFound(buildIBeaconModel(iBeaconDevice, record));
            }
        } else {
            notifyIBeaconDeviceFound(buildIBeaconModel(iBeaconDevice, record));
        }
    }

    private IBeacon buildIBeaconModel(IBeaconDevice device, ScanRecordParsing record) {
        IBeacon iBeacon = new IBeacon();
        // Address comes from the scanned device; RSSI and the accuracy-based distance come from
        // the parsed iBeacon model.
        iBeacon.address = mDevice.getAddress();
        iBeacon.uuid = device.getUUID();
        iBeacon.deviceName = record.getDeviceName();
        iBeacon.major = device.getMajor();
        iBeacon.minor = device.getMinor();
        iBeacon.rssi = device.getRssi();
        iBeacon.distance = device.getAccuracy();
        return iBeacon;
    }

    private void notifyIBeaconDeviceFound(IBeacon iBeaconInformation) {
        LOGI(TAG, "notifyIBeaconDeviceFound: " + (iBeaconInformation.address != null ? iBeaconInformation.address : "null")
                + "major: " + iBeaconInformation.major + "minor: " + iBeaconInformation.minor);
        mBluetoothLeScannerListener.onIBeaconDeviceFound(iBeaconInformation);
    }

    private boolean isThisAnIBeacon(BluetoothLeDevice bluetoothLeDevice) {
        boolean isThisAnIBeacon = false;
        try {
            // Building an IBeaconDevice is part of the test: if it throws on a malformed payload,
            // the exception is logged and false returned, so handleIBeaconDevice only sees
            // payloads it can parse.
            isThisAnIBeacon = BeaconUtils.getBeaconType(bluetoothLeDevice) == BeaconType.IBEACON && new IBeaconDevice(bluetoothLeDevice) != null;
        } catch (Exception e) {
            LOGE(LeScanParser.class.getSimpleName(), e.getMessage());
        }
        return isThisAnIBeacon;
    }
}
