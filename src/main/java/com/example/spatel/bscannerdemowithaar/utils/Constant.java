package com.example.spatel.bscannerdemowithaar.utils;

public class Constant {

    //UUID for iBeacon
    public static final String UUID_FOR_IBEACON = "636F6B65-0000-0000-0000-634063656575";

    //APP_UUID and AUTH_TOKEN are required which you will receive when you will ask for our SDK
    public static final String APP_UUID = "YOUR_APP_UUID";
    public static final String AUTH_TOKEN = "YOUR_AUTH_TOKEN";

    //Manufacturer and languageCode are optional
    public static final String MANUFACTURER = "ebest";
    public static final String LANGUAGE_CODE = "en";

    /**
     * Intent extra key, used both on the intent that launches HomeActivity and on the
     * UPDATE_NOTIFICATION broadcast it sends.
     */
    public static final String THIRD_PARTY_NOTIFICATION_ID = "third_party_notification_id";

    /**
     * Action strings HomeActivity sends through LocalBroadcastManager; a receiver must register
     * these exact values to react.
     */
    public interface Actions {
        String STOP_EDDYSTONE_SCANNING = "stop_eddystone_scanning";
        String START_EDDYSTONE_SCANNING = "start_eddystone_scanning";
        String STOP_IBEACON_SCANNING = "stop_ibeacon_scanning";
        String START_IBEACON_SCANNING = "start_ibeacon_scanning";
        String INIT = "init";
        String UPDATE_NOTIFICATION = "update_notification";
        String GET_SDK_VERSION = "get_sdk_version";
    }
}
