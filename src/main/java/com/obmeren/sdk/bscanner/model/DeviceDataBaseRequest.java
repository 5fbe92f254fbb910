package com.obmeren.sdk.bscanner.model;

/**
 * Fields that every GetPromotion request carries, whatever the beacon type.
 */
public class DeviceDataBaseRequest {
    public String authToken;
    public String manufacturer;
    public String languageCode;
    public String appUuid;
}
