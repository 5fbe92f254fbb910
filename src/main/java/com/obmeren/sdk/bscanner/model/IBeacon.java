/*
 * Carries one beacon sighting (address, identifier, name, rssi, major, minor, distance and
 * timestamp) as a Parcelable, so it can be handed between Android components.
 */
package com.obmeren.sdk.bscanner.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obmeren.sdk.bscanner.utils.BluetoothUtils;

public class IBeacon implements Parcelable {
    public String address;
    public String uuid;
    public String deviceName;
    public int rssi;
    public int major;
    public int minor;
    public double distance;
    public long timestamp;

    public IBeacon() {
    }

    /**
     * The ints major and minor follow rssi here just as in writeToParcel, and both sides must keep
     * this exact sequence.
     */
    protected IBeacon(Parcel in) {
        address = in.readString();
        uuid = in.readString();
        deviceName = in.readString();
        rssi = in.readInt();
        major = in.readInt();
        minor = in.readInt();
        distance = in.readDouble();
        timestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(uuid);
        dest.writeString(deviceName);
        dest.writeInt(rssi);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeDouble(distance);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IBeacon> CREATOR = new Creator<IBeacon>() {
        @Override
        public IBeacon createFromParcel(Parcel in) {
            return new IBeacon(in);
        }

        @Override
        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }
    };

    /**
     * True once the age of timestamp exceeds 15 000 ms, so 20 s gives true while exactly 15 s
     * gives false.
     */
    public boolean isStable() {
        if ((System.currentTimeMillis() - timestamp) > BluetoothUtils.DEVICE_LOSE_TIME_INTERVAL_MILLIS) {
            return true;
        }

        return false;
    }
}
