/*
 * Adds an iBeacon's UUID, major and minor to the common request fields.
 */
package com.obmeren.sdk.bscanner.model;

public class IBeaconRequest extends DeviceDataBaseRequest {
    public String uuid;
    public int major;
    public int minor;
}
