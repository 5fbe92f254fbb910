package com.example.spatel.bscannerdemowithaar.model;

import com.obmeren.sdk.bscanner.model.EddyStone;

import java.util.Locale;

/**
 * Identity is the address with a device-type suffix, so one address seen both as iBeacon and as
 * Eddystone yields two beacons.
 */
public class Beacon {

    public String address;
    public Object device;


    private static final String IBEACON = "iBeacon";
    private static final String EDDY_STONE = "eddyStone";

    /**
     * @param address String will be prepend with Device type, example: iBeacon, eddyStone
     */
    public Beacon(String address, Object device) {
        // The suffix is appended, not prepended: "AA" with an EddyStone gives "AAeddyStone"; any
        // other device gets "iBeacon".
        if(device instanceof EddyStone)
            this.address = address + EDDY_STONE;
        else
            this.address = address + IBEACON;
        this.device = device;
    }


    @Override
    public boolean equals(Object o) {
        Beacon beacon = (Beacon)o;
        return address.equalsIgnoreCase(beacon.address);
    }


    @Override
    public int hashCode() {
        int hash = 7;
        // Hashed in one letter case, as equals compares ignoring case
        hash = 17 * hash + (this.address != null ? this.address.toLowerCase(Locale.ROOT).hashCode() : 0);
        return hash;
    }
}
