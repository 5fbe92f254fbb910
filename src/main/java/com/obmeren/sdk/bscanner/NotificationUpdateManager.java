/*
 * Sends notification-update requests through BScannerManager when the device is online, and stores
 * them in BScannerPreferenceManager as pending when it is not. A process-wide instance holds the
 * current request list, context and listener between calls. The argument form builds a one-request
 * list and sends it; the no-argument form reloads the pending list and retries it, reusing the
 * listener from the last argument call, or none if there was none.
 */
package com.obmeren.sdk.bscanner;

import android.content.Context;
import android.text.TextUtils;

import com.obmeren.sdk.bscanner.notificationupdate.UpdateNotificationListener;
import com.obmeren.sdk.bscanner.notificationupdate.model.NotificationUpdateRequest;
import com.obmeren.sdk.bscanner.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import static com.obmeren.sdk.bscanner.utils.LogUtils.LOGI;

public class NotificationUpdateManager {
    private static final String TAG = NotificationUpdateManager.class.getSimpleName();
    /**
     * Created on the first getInstance call and kept afterwards, so the context passed first is
     * the one every later call uses.
     */
    private static NotificationUpdateManager mInstance;
    private List<NotificationUpdateRequest> mNotificationUpdateRequest;
    private Context mContext;
    private UpdateNotificationListener mUpdateNotificationListener;

    public static NotificationUpdateManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationUpdateManager(context);
        }
        return mInstance;
    }

    private NotificationUpdateManager(Context context) {
        mContext = context;
    }

    public void syncNotificationUpdates() {
        BScannerPreferenceManager bScannerPreferenceManager = BScannerPreferenceManager.getInstance(mContext);
        // Replaces any list from an earlier call with what is stored as pending; a null or empty
        // result makes the send step do nothing.
        mNotificationUpdateRequest = bScannerPreferenceManager.getPendingNotificationUpdateRequest();
        sendNotificationUpdates();
    }

    public void syncNotificationUpdates(String authToken, int thirdPartyNotificationId, boolean autoSync, UpdateNotificationListener updateNotificationListener) {
        LOGI(TAG, "syncNotificationUpdates");
        mUpdateNotificationListener = updateNotificationListener;
        BScannerPreferenceManager bScannerPreferenceManager = BScannerPreferenceManager.getInstance(mContext);
        bScannerPreferenceManager.setAutoSync(autoSync);
        // An empty token falls back to the stored one, which may itself be empty.
        if (TextUtils.isEmpty(authToken)) {
            authToken = bScannerPreferenceManager.getAuthToken();
        }
        // A fresh list holds only this request, so an earlier unsent list in memory is dropped.
        mNotificationUpdateRequest = new ArrayList<>();
        NotificationUpdateRequest notificationUpdateRequest = new NotificationUpdateRequest();
        notificationUpdateRequest.thirdPartyNotificationId = thirdPartyNotificationId;
        notificationUpdateRequest.authToken = authToken;
        mNotificationUpdateRequest.add(notificationUpdateRequest);
        sendNotificationUpdates();
    }

    private void sendNotificationUpdates() {
        if (mNotificationUpdateRequest != null && !mNotificationUpdateRequest.isEmpty()) {
            BScannerPreferenceManager bScannerPreferenceManager = BScannerPreferenceManager.getInstance(mContext);
            if (Utils.isInternetConnected(mContext)) {
                // Nothing here clears the stored pending list after handing off the send.
                BScannerManager.sendNotificationUpdates(mContext, mNotificationUpdateRequest, mUpdateNotificationListener);
            } else {
                LOGI(TAG, "sendNotificationUpdate: No Internet connection");
                // Stored so a later no-argument syncNotificationUpdates can retry once
                // connectivity returns.
                bScannerPreferenceManager.setPendingNotificationUpdateRequest(mNotificationUpdateRequest);
            }
        }
    }

}
