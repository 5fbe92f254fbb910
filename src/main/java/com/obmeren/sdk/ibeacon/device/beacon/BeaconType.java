/*
 * Result of BeaconUtils.getBeaconType: an iBeacon, or any other device.
 */
package com.obmeren.sdk.ibeacon.device.beacon;

public enum BeaconType {
    IBEACON, NOT_A_BEACON
}
