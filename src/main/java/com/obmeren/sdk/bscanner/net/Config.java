package com.obmeren.sdk.bscanner.net;

import android.content.Context;

import com.obmeren.sdk.bscanner.BScannerPreferenceManager;

public class Config {
    private static final String BASE_URL_PRODUCTION = "https://portal.example/controllers/";
    private static final String BASE_URL_QA = "https://portal-qa.example/controllers/";

    /**
     * Only "production", in any letter case, selects the production base URL; every other stored
     * value falls back to QA. The system properties bscanner.url.production and bscanner.url.qa
     * point each at another server; the URLs above are their defaults.
     */
    private static String getBaseUrl(Context context){
        String environmentType = BScannerPreferenceManager.getInstance(context).getEnvironmentType();
        if(environmentType.equalsIgnoreCase(EnvironmentType.EnvironmentType_Production.toString())){
            return System.getProperty("bscanner.url.production", BASE_URL_PRODUCTION);
        }
        return System.getProperty("bscanner.url.qa", BASE_URL_QA);
    }

    /**
     * Each endpoint path is appended straight to the base URL, which already ends in a slash.
     */
    public static String postDeviceDataUrl(Context context) {
        return getBaseUrl(context)+"consumerV2/thirdPartyPromotion/GetPromotion";
    }

    public static String postPromoCodeUrl(Context context){
        return getBaseUrl(context)+"consumerV2/promoCode/add";
    }

    public static String postUpdateNotificationUrl(Context context){
        return getBaseUrl(context)+"consumerV2/thirdPartyPromotion/UpdateNotification";
    }
}
