/*
 * Carries one scanned beacon's readings as a Parcelable so they can pass between Android
 * components. The Parcel constructor reads the fields in the order writeToParcel writes them, and
 * two helpers work out staleness and distance from the stored fields.
 */
package com.obmeren.sdk.bscanner.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obmeren.sdk.bscanner.utils.BluetoothUtils;

public class EddyStone implements Parcelable {
    public String address;
    public String deviceName;
    public int rssi;
    public String nameSpace;
    public String instance;
    public int txPower;
    public double distance;
    public long timestamp;

    public EddyStone() {
    }

    /**
     * Read order must match writeToParcel exactly, or values land in the wrong fields.
     */
    protected EddyStone(Parcel in) {
        address = in.readString();
        deviceName = in.readString();
        rssi = in.readInt();
        nameSpace = in.readString();
        instance = in.readString();
        txPower = in.readInt();
        distance = in.readDouble();
        timestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(deviceName);
        dest.writeInt(rssi);
        dest.writeString(nameSpace);
        dest.writeString(instance);
        dest.writeInt(txPower);
        dest.writeDouble(distance);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EddyStone> CREATOR = new Creator<EddyStone>() {
        @Override
        public EddyStone createFromParcel(Parcel in) {
            return new EddyStone(in);
        }

        @Override
        public EddyStone[] newArray(int size) {
            return new EddyStone[size];
        }
    };

    /**
     * True only when more than 15 000 ms have passed since timestamp, so a reading 20 s old gives
     * true and one 10 s old gives false.
     */
    public boolean isStable() {
        if ((System.currentTimeMillis() - timestamp) > BluetoothUtils.DEVICE_LOSE_TIME_INTERVAL_MILLIS) {
            return true;
        }

        return false;
    }

    /**
     * Returns -1.0 for an rssi of 0 and never stores into distance. For example, rssi -59 and
     * txPower -59 give a ratio of 1.0, so the else branch yields 0.89976 + 0.111 = 1.01076.
     */
    public double calculateDistance() {
        if (rssi == 0) {
            return -1.0;
        }

        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            return accuracy;
        }
    }
}
