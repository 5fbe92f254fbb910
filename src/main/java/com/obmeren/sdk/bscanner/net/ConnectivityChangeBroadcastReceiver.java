package com.obmeren.sdk.bscanner.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obmeren.sdk.bscanner.BScannerPreferenceManager;
import com.obmeren.sdk.bscanner.NotificationUpdateManager;
import com.obmeren.sdk.bscanner.PromoCodeManager;
import com.obmeren.sdk.bscanner.utils.Utils;

import static com.obmeren.sdk.bscanner.utils.LogUtils.LOGI;

/**
 * When the connection comes back and auto sync is on, resends the promo codes and notification
 * updates that were stored while offline.
 */
public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ConnectivityChangeBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.isInternetConnected(context) && BScannerPreferenceManager.getInstance(context).isAutoSyncEnabled()) {
            LOGI(TAG, "onReceive: sync");
            PromoCodeManager.getInstance(context).syncPromoCode();
            NotificationUpdateManager.getInstance(context).syncNotificationUpdates();
        }
    }
}
