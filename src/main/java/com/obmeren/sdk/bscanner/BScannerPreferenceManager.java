/*
 * Keeps SDK settings and two pending-work queues in one private SharedPreferences file behind a
 * lazily created singleton. The settings are environment, auth token, app UUID, auto sync and
 * log-to-file. The queues hold promo codes and notification update requests, each stored as a Gson
 * JSON array under a single key. Readers return a fresh mutable list, or null when the key is
 * missing or the array is empty. Queue writers read, change and rewrite the whole array while
 * holding the instance lock. Every write uses commit.
 */
package com.obmeren.sdk.bscanner;

import static com.obmeren.sdk.bscanner.utils.LogUtils.LOGI;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.obmeren.sdk.bscanner.net.EnvironmentType;
import com.obmeren.sdk.bscanner.notificationupdate.model.NotificationUpdateRequest;
import com.obmeren.sdk.bscanner.promocode.model.PromoCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class help to store data to shared preferences
 */

public class BScannerPreferenceManager {

    private static final String PROMO_CODE = "promo_code";
    private static final String AUTH_TOKEN = "auth_token";
    private static BScannerPreferenceManager mInstance;
    /**
     * Static, but assigned in the private constructor; every method reaches it through the
     * singleton.
     */
    private static SharedPreferences mSharedPreferences;

    private static final String APP_UUID = "app_uuid";
    private static final String AUTO_SYNC = "auto_sync";
    private static final String PREFERENCE_NAME = "BScanner_prefs";
    private static final String NOTIFICATION_UPDATE_REQUEST = "com.obmeren.sdk_notification_update_request";
    private static final String ENVIRONMENT_TYPE = "environment_type";
    private static final String STORE_LOG_INTO_FILE = "store_log_into_file";

    private BScannerPreferenceManager(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * The first call builds the instance from the given context; later calls ignore their context
     * argument and return the same instance.
     */
    public static BScannerPreferenceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BScannerPreferenceManager(context);
        }
        return mInstance;
    }

    public void setEnvironmentType(String environmentType) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(ENVIRONMENT_TYPE, environmentType);
        // commit writes synchronously and returns only after the value is stored, as in every
        // other setter here.
        editor.commit();
    }

    public String getEnvironmentType() {
        // Falls back to the QA environment name when nothing has been stored.
        return mSharedPreferences.getString(ENVIRONMENT_TYPE, EnvironmentType.EnvironmentType_QA.toString());
    }

    /**
     * Merges the given codes with those already stored and drops duplicates as judged by PromoCode
     * equals/hashCode. The caller's list is cleared and refilled with the merged set, so it must
     * be mutable, and its order is lost. Synchronized like removePromoCode, so neither overwrites
     * the other's change.
     */
    public synchronized void setPromoCode(List<PromoCode> promoCodes) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        Gson gson = new Gson();
        List<PromoCode> storedPromoCodes = getPromoCode();
        if (null != storedPromoCodes && !storedPromoCodes.isEmpty()) {
            promoCodes.addAll(storedPromoCodes);
        }
        // For example, called with [A, B] while [B, C] is stored, the list becomes [A, B, B, C],
        // and the set keeps A, B and C in hash order.
        Set<PromoCode> promoCodeSet = new HashSet<PromoCode>(promoCodes);
        promoCodes.clear();
        promoCodes.addAll(promoCodeSet);
        String json = gson.toJson(promoCodes);
        editor.putString(PROMO_CODE, json);
        editor.commit();
    }

    public List<PromoCode> getPromoCode() {
        Gson gson = new Gson();
        String json = mSharedPreferences.getString(PROMO_CODE, null);
        // Gson returns null for a null string, so a missing key yields null here.
        PromoCode[] promoCodes = gson.fromJson(json, PromoCode[].class);
        // An empty stored array is also reported as null rather than as an empty list.
        if (null != promoCodes && promoCodes.length > 0) {
            // Copied into an ArrayList because Arrays.asList is fixed-size, and callers add to or
            // remove from the result.
            return new ArrayList<PromoCode>(Arrays.asList(promoCodes));
        } else {
            return null;
        }
    }

    public synchronized void removePromoCode(PromoCode promoCode) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        List<PromoCode> promoCodes = getPromoCode();
        if (null != promoCodes && !promoCodes.isEmpty()) {
            // indexOf relies on PromoCode equals, and only the first match is removed.
            final int removedIndex = promoCodes.indexOf(promoCode);
            if (removedIndex >= 0) {
                LOGI(BScannerPreferenceManager.class.getSimpleName(), "removedIndex: " + removedIndex);
                promoCodes.remove(removedIndex);
            }
        }
        Gson gson = new Gson();
        // If nothing was stored, Gson writes the text null, which getPromoCode reads back as null;
        // a list emptied by the removal is written as [] and also reads back as null.
        String json = gson.toJson(promoCodes);
        editor.putString(PROMO_CODE, json);
        editor.commit();
    }

    public void setAuthToken(String authToken) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(AUTH_TOKEN, authToken);
        editor.commit();
    }

    public String getAuthToken() {
        return mSharedPreferences.getString(AUTH_TOKEN, null);
    }

    public void setAppUuid(String appUuid) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(APP_UUID, appUuid);
        editor.commit();
    }

    public String getAppUuid() {
        return mSharedPreferences.getString(APP_UUID, null);
    }

    public void setAutoSync(boolean autoSync) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(AUTO_SYNC, autoSync);
        editor.commit();
    }

    public boolean isAutoSyncEnabled() {
        // Auto sync counts as enabled until it is explicitly set otherwise.
        return mSharedPreferences.getBoolean(AUTO_SYNC, true);
    }

    /**
     * Same merge, dedupe and mutation of the caller's list as setPromoCode, keyed by
     * NotificationUpdateRequest equals/hashCode, and synchronized like setPromoCode.
     */
    public synchronized void setPendingNotificationUpdateRequest(List<NotificationUpdateRequest> notificationUpdateRequests) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        Gson gson = new Gson();
        List<NotificationUpdateRequest> storedNotificationUpdateRequests = getPendingNotificationUpdateRequest();
        if (null != storedNotificationUpdateRequests && !storedNotificationUpdateRequests.isEmpty()) {
            notificationUpdateRequests.addAll(storedNotificationUpdateRequests);
        }
        Set<NotificationUpdateRequest> notificationUpdateRequestSet = new HashSet<NotificationUpdateRequest>(notificationUpdateRequests);
        notificationUpdateRequests.clear();
        notificationUpdateRequests.addAll(notificationUpdateRequestSet);
        String json = gson.toJson(notificationUpdateRequests);
        editor.putString(NOTIFICATION_UPDATE_REQUEST, json);
        editor.commit();
    }

    public List<NotificationUpdateRequest> getPendingNotificationUpdateRequest() {
        Gson gson = new Gson();
        String json = mSharedPreferences.getString(NOTIFICATION_UPDATE_REQUEST, null);
        NotificationUpdateRequest[] notificationUpdateRequests = gson.fromJson(json, NotificationUpdateRequest[].class);
        if (null != notificationUpdateRequests && notificationUpdateRequests.length > 0) {
            return new ArrayList<NotificationUpdateRequest>(Arrays.asList(notificationUpdateRequests));
        } else {
            return null;
        }
    }

    /**
     * Same read, remove-first-match and rewrite as removePromoCode, matched by
     * NotificationUpdateRequest equals.
     */
    public synchronized void removeNotificationUpdateRequest(NotificationUpdateRequest notificationUpdateRequest) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        List<NotificationUpdateRequest> notificationUpdateRequests = getPendingNotificationUpdateRequest();
        if (null != notificationUpdateRequests && !notificationUpdateRequests.isEmpty()) {
            final int removedIndex = notificationUpdateRequests.indexOf(notificationUpdateRequest);
            if (removedIndex >= 0) {
                LOGI(BScannerPreferenceManager.class.getSimpleName(), "removedIndex: " + removedIndex);
                notificationUpdateRequests.remove(removedIndex);
            }
        }
        Gson gson = new Gson();
        String json = gson.toJson(notificationUpdateRequests);
        editor.putString(NOTIFICATION_UPDATE_REQUEST, json);
        editor.commit();
    }

    public void cleanUpPreferences() {
        // Clears every key in this file, including both pending queues and the auth token; the
        // singleton stays in place and keeps serving the now empty file.
        mSharedPreferences.edit().clear().commit();
    }

    public boolean isLogStoredIntoFile() {
        // Logging to a file is off until it is explicitly enabled.
        return mSharedPreferences.getBoolean(STORE_LOG_INTO_FILE, false);
    }

    public void setStoreLogIntoFile(boolean isStoreLogIntoFile) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(STORE_LOG_INTO_FILE, isStoreLogIntoFile);
        editor.commit();
    }
}
