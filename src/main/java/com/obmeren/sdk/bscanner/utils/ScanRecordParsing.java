/*
 * parseFromBytes walks a raw advertisement once and fills the device name, the Tx power and the
 * maps of 16-bit service data and manufacturer data. The getters then only read these results.
 * Other AD types are skipped, and the raw bytes are kept for getBytes.
 */
package com.obmeren.sdk.bscanner.utils;

import android.os.ParcelUuid;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The AD structures of one advertisement: each is a length byte, a type byte and length - 1
 * bytes of data. Parsing stops at a zero length or at a structure that runs past the end.
 */
public final class ScanRecordParsing {
    /**
     * AD type codes from the Bluetooth assigned numbers; both name types end up in the same field.
     */
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_TX_POWER_LEVEL = 0x0A;
    private static final int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    /**
     * Expands a 16-bit UUID into the Bluetooth base UUID: for example, 0xFEAA gives
     * 0000feaa-0000-1000-8000-00805f9b34fb.
     */
    private static final String BASE_UUID_FORMAT = "0000%04x-0000-1000-8000-00805f9b34fb";

    private final byte[] mBytes;
    private String mDeviceName;
    // Integer.MIN_VALUE when the advertisement carries no Tx power level
    private int mTxPowerLevel = Integer.MIN_VALUE;
    /**
     * Keyed by the expanded 128-bit UUID, so lookups must pass that full form.
     */
    private final Map<ParcelUuid, byte[]> mServiceData = new HashMap<>();
    /**
     * Keyed by company id; a repeated id keeps the data of the last structure.
     */
    private final Map<Integer, byte[]> mManufacturerSpecificData = new HashMap<>();

    private ScanRecordParsing(byte[] bytes) {
        mBytes = bytes;
    }

    /**
     * A null record gives a result with no name, no data and Tx power Integer.MIN_VALUE.
     */
    public static ScanRecordParsing parseFromBytes(byte[] scanRecord) {
        ScanRecordParsing record = new ScanRecordParsing(scanRecord);
        int position = 0;
        while (scanRecord != null && position < scanRecord.length) {
            // The length counts the type byte plus the data, and the mask keeps it in 0..255.
            int length = scanRecord[position++] & 0xFF;
            // Checks that the whole structure fits. For example, at position 10 with length 5 in a
            // 12-byte record, 15 > 12, so parsing stops instead of reading past the end.
            if (length == 0 || position + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[position] & 0xFF;
            // The data is the length - 1 bytes after the type byte.
            byte[] data = Arrays.copyOfRange(scanRecord, position + 1, position + length);
            switch (type) {
                case DATA_TYPE_LOCAL_NAME_SHORT:
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    // A later name structure overwrites an earlier one, whether it is the short or
                    // the complete name.
                    record.mDeviceName = new String(data, Charset.forName("UTF-8"));
                    break;
                case DATA_TYPE_TX_POWER_LEVEL:
                    if (data.length > 0) {
                        // The byte is signed, so 0xC5 reads as -59 dBm.
                        record.mTxPowerLevel = data[0];
                    }
                    break;
                case DATA_TYPE_SERVICE_DATA_16_BIT:
                    if (data.length >= 2) {
                        // The UUID is little-endian: the bytes AA FE give 0xFEAA.
                        int uuid = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                        // Only the bytes after the UUID are stored, and a repeated UUID replaces
                        // the earlier entry.
                        record.mServiceData.put(ParcelUuid.fromString(String.format(Locale.US, BASE_UUID_FORMAT, uuid)),
                                Arrays.copyOfRange(data, 2, data.length));
                    }
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    if (data.length >= 2) {
                        // The company id is little-endian too: the bytes 4C 00 give 0x004C.
                        int companyId = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                        record.mManufacturerSpecificData.put(companyId, Arrays.copyOfRange(data, 2, data.length));
                    }
                    break;
            }
            // Skips the type and the data; position has already moved past the length byte.
            position += length;
        }
        return record;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * Expects the expanded 128-bit UUID and returns null when nothing was stored under it.
     */
    public byte[] getServiceData(ParcelUuid serviceUuid) {
        return mServiceData.get(serviceUuid);
    }

    /**
     * The data after the little-endian company id, or null when that company sent none.
     */
    public byte[] getManufacturerSpecificData(int companyId) {
        return mManufacturerSpecificData.get(companyId);
    }

    public int getTxPowerLevel() {
        return mTxPowerLevel;
    }

    /**
     * Returns the array passed to parseFromBytes itself, not a copy.
     */
    public byte[] getBytes() {
        return mBytes;
    }
}
