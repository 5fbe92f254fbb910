/*
 * Adds an Eddystone beacon's namespace and instance to the common request fields.
 */
package com.obmeren.sdk.bscanner.model;

public class EddyStoneRequest extends DeviceDataBaseRequest {
    public String namespace;
    public String instance;
}
