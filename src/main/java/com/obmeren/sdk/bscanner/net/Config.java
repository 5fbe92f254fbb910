package com.obmeren.sdk.bscanner.net;

import android.content.Context;

import com.obmeren.sdk.bscanner.BScannerPreferenceManager;

public class Config {
    private static final String BASE_URL_PRODUCTION = "https://portal.example/controllers/";
    private static final String BASE_URL_QA = "https://portal-qa.example/controllers/";

    /**
     * Only "production", in any letter case, selects the production base URL; every other stored
     * value falls back to QA.
     */
    private static String getBaseUrl(Context context){
        String environmentType = BScannerPreferenceManager.getInstance(context).getEnvironmentType();
        if(environmentType.equalsIgnoreCase(EnvironmentType.EnvironmentType_Production.toString())){
            return BASE_URL_PRODUCTION;
        }
        return BASE_URL_QA;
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
