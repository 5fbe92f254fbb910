/*
 * Builds Volley POST requests whose form fields come from getParams, and queues them on the
 * VolleyHelper singleton for three purposes: scanned device data, pending promo codes and pending
 * notification updates. Promo codes and notification updates are sent as one request per stored
 * item. Any non-null response removes that item from BScannerPreferenceManager, so items whose
 * requests fail stay stored. Those two kinds share one tag, skip the cache and use a long retry
 * policy. Every request logs its parameters from a copy with the auth token removed.
 */
package com.obmeren.sdk.bscanner;

import static com.obmeren.sdk.bscanner.utils.LogUtils.LOGI;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obmeren.sdk.bscanner.model.DeviceDataBaseRequest;
import com.obmeren.sdk.bscanner.model.EddyStoneRequest;
import com.obmeren.sdk.bscanner.model.IBeaconRequest;
import com.obmeren.sdk.bscanner.model.Promotion;
import com.obmeren.sdk.bscanner.net.Config;
import com.obmeren.sdk.bscanner.net.GsonRequest;
import com.obmeren.sdk.bscanner.net.VolleyHelper;
import com.obmeren.sdk.bscanner.notificationupdate.UpdateNotificationListener;
import com.obmeren.sdk.bscanner.notificationupdate.model.NotificationUpdateRequest;
import com.obmeren.sdk.bscanner.notificationupdate.model.NotificationUpdateResponse;
import com.obmeren.sdk.bscanner.promocode.PromoCodeListener;
import com.obmeren.sdk.bscanner.promocode.model.PromoCode;
import com.obmeren.sdk.bscanner.promocode.model.PromoCodeResponse;
import com.obmeren.sdk.bscanner.sdkinfo.SdkInfo;
import com.obmeren.sdk.bscanner.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to communicate with Server
 */

class BScannerManager {

    /**
     * Used both as the log tag and as the request tag shared by promo code and notification update
     * requests.
     */
    public static final String BSCANNER_TAG = "BScannerManager";
    private static final String ANDROID = "android";

    /**
     * isIBeaconDevice chooses both the cast and the extra fields: it must be true only for an
     * IBeaconRequest and false only for an EddyStoneRequest, or the cast in the listener or in
     * getParams throws ClassCastException.
     */
    static void postDeviceData(Context context, String tag, final boolean isIBeaconDevice, final DeviceDataBaseRequest deviceDataBaseRequest, final Response.Listener<Promotion> successListener, final Response.ErrorListener errorListener) {
        final String url = Config.postDeviceDataUrl(context);

        LOGI(BSCANNER_TAG, "postDeviceData-Url: " + url);

        final GsonRequest<Promotion> gsonRequest = new GsonRequest<Promotion>(Request.Method.POST, url, Promotion.class, new Response.Listener<Promotion>() {
            @Override
            public void onResponse(Promotion response) {
                if (isIBeaconDevice) {
                    LOGI(BSCANNER_TAG, "postDeviceData-response: " + Utils.removeDashFromString(((IBeaconRequest) deviceDataBaseRequest).uuid) + " " + (null != response?response.success:"null"));
                } else {
                    LOGI(BSCANNER_TAG, "postDeviceData-response: " + ((EddyStoneRequest) deviceDataBaseRequest).instance + " " + (null != response?response.success:"null"));
                }
                // Called even when the parsed response is null, so successListener must be
                // non-null and must handle a null Promotion; errorListener below is likewise
                // called without a null check.
                successListener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LOGI(BSCANNER_TAG, "VolleyError: " + (null != error && null != error.getMessage() ? error.getMessage() : "null"));
                errorListener.onErrorResponse(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                final Map<String, String> params;
                // The capacities only size the map: iBeacon sends nine entries (six shared plus
                // uuid, major, minor), and Eddystone sends eight (six shared plus namespace,
                // instance).
                if (isIBeaconDevice) {
                    params = new HashMap<String, String>(10);
                } else {
                    params = new HashMap<String, String>(8);
                }

                //set params
                params.put(DeviceDataParamKeys.VERSION, SdkInfo.VERSION_NAME);
                params.put(DeviceDataParamKeys.AUTH_TOKEN, deviceDataBaseRequest.authToken);
                params.put(DeviceDataParamKeys.OS, ANDROID);
                params.put(DeviceDataParamKeys.MANUFACTURER, deviceDataBaseRequest.manufacturer);
                params.put(DeviceDataParamKeys.LANGUAGE_CODE, deviceDataBaseRequest.languageCode);
                params.put(DeviceDataParamKeys.APP_UUID, deviceDataBaseRequest.appUuid);

                if (isIBeaconDevice) {
                    // The UUID is sent without dashes, the same form used in the success log;
                    // major and minor become decimal strings through concatenation with an empty
                    // string.
                    params.put(DeviceDataParamKeys.UUID, Utils.removeDashFromString(((IBeaconRequest) deviceDataBaseRequest).uuid));
                    params.put(DeviceDataParamKeys.MAJOR, ((IBeaconRequest) deviceDataBaseRequest).major + "");
                    params.put(DeviceDataParamKeys.MINOR, ((IBeaconRequest) deviceDataBaseRequest).minor + "");
                } else {
                    params.put(DeviceDataParamKeys.NAMESPACE, ((EddyStoneRequest) deviceDataBaseRequest).namespace);
                    params.put(DeviceDataParamKeys.INSTANCE, ((EddyStoneRequest) deviceDataBaseRequest).instance);
                }

                // keep the auth token out of the log
                final Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove(DeviceDataParamKeys.AUTH_TOKEN);
                LOGI(BScannerManager.class.getSimpleName(), "postDeviceData-param: " + loggedParams);

                return params;
            }
        };

        // Tagged with the caller's tag so these requests can be cancelled as a group with the
        // queue's cancelAll(tag). Responses are never cached.
        gsonRequest.setTag(tag);
        gsonRequest.setShouldCache(false);
        // Passes null where the other two send methods pass a retry policy.
        VolleyHelper.getInstance(context).addToRequestQueue(gsonRequest, null);
    }

    /**
     * Queues one POST per PromoCode in the list. Each anonymous request captures its own
     * promoCode, so its callbacks remove exactly that stored entry. The listener may be null and
     * is called at most once per request.
     */
    static void sendPromoCode(final Context context, final String appUuid, final String authToken, List<PromoCode> promoCodeRequests, final PromoCodeListener promoCodeListener) {
        final String url = Config.postPromoCodeUrl(context);
        for (final PromoCode promoCode : promoCodeRequests) {
            final GsonRequest<PromoCodeResponse> gsonRequest = new GsonRequest<PromoCodeResponse>(Request.Method.POST, url, PromoCodeResponse.class, new Response.Listener<PromoCodeResponse>() {
                @Override
                public void onResponse(PromoCodeResponse response) {
                    // Any non-null response removes the code from storage, even when success is
                    // false; the listener hears only of success, so a false result reaches no
                    // callback at all.
                    if (null != response) {
                        BScannerPreferenceManager.getInstance(context).removePromoCode(promoCode);
                        if (null != promoCodeListener) {
                            if (response.success) {
                                promoCodeListener.onPromoCodeSuccess(response);
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An error leaves the code in storage, where it remains available to be sent
                    // again.
                    if (null != promoCodeListener) {
                        promoCodeListener.onPromoCodeError(null != error && null != error.getMessage() ? error.getMessage() : "null");
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    final Map<String, String> params = new HashMap<String, String>();
                    params.put(DeviceDataParamKeys.AUTH_TOKEN, authToken);
                    params.put(DeviceDataParamKeys.APP_UUID, appUuid);
                    params.put(PromoCodeParamKeys.PROMO_CODE, promoCode.promoCode);
                    params.put(PromoCodeParamKeys.PROMO_CODE_TIME, String.valueOf((promoCode.timeStamp / 1000)));

                    // keep the auth token out of the log
                    final Map<String, String> loggedParams = new HashMap<String, String>(params);
                    loggedParams.remove(DeviceDataParamKeys.AUTH_TOKEN);
                    LOGI(BScannerManager.class.getSimpleName(), "param: " + loggedParams);

                    return params;
                }
            };

            gsonRequest.setShouldCache(false);
            // Lets Volley retry 5xx server responses as well as timeouts, within the retry policy
            // set below.
            gsonRequest.setShouldRetryServerErrors(true);

            // Shares BSCANNER_TAG with notification update requests, so cancelling by that tag
            // affects both kinds.
            gsonRequest.setTag(BSCANNER_TAG);

            // DefaultRetryPolicy starts at a 120000 ms timeout and allows 10 retries; with the
            // default backoff multiplier of 1, each retry doubles the timeout, giving 120 s, then
            // 240 s, then 480 s.
            VolleyHelper.getInstance(context).addToRequestQueue(gsonRequest, new DefaultRetryPolicy(120000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
    }

    /**
     * Mirrors sendPromoCode: one POST per pending request, removal from storage on any non-null
     * response, and the listener called only on success or on error. The auth token comes from
     * each stored request rather than from an argument, so each entry is sent with the token it
     * was saved with.
     */
    static void sendNotificationUpdates(final Context context, List<NotificationUpdateRequest> notificationUpdateRequests, final UpdateNotificationListener updateNotificationListener) {
        final String url = Config.postUpdateNotificationUrl(context);
        for (final NotificationUpdateRequest notificationUpdateRequest : notificationUpdateRequests) {
            final GsonRequest<NotificationUpdateResponse> gsonRequest = new GsonRequest<NotificationUpdateResponse>(Request.Method.POST, url, NotificationUpdateResponse.class, new Response.Listener<NotificationUpdateResponse>() {
                @Override
                public void onResponse(NotificationUpdateResponse response) {
                    if (null != response) {
                        LOGI(BSCANNER_TAG, "response: " + response.toString());
                        BScannerPreferenceManager.getInstance(context).removeNotificationUpdateRequest(notificationUpdateRequest);
                        if (null != updateNotificationListener) {
                            if (response.success) {
                                updateNotificationListener.onUpdateNotificationSuccess(response);
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LOGI(BSCANNER_TAG, "VolleyError: " + (null != error && null != error.getMessage() ? error.getMessage() : "null"));
                    if (null != updateNotificationListener) {
                        updateNotificationListener.onUpdateNotificationError(null != error && null != error.getMessage() ? error.getMessage() : "null");
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    final Map<String, String> params = new HashMap<String, String>();
                    params.put(DeviceDataParamKeys.AUTH_TOKEN, notificationUpdateRequest.authToken);
                    // The id is sent as its decimal string form.
                    params.put(NotificationUpdateParamKeys.THIRD_PARTY_NOTIFICATION_ID, String.valueOf(notificationUpdateRequest.thirdPartyNotificationId));

                    // keep the auth token out of the log
                    final Map<String, String> loggedParams = new HashMap<String, String>(params);
                    loggedParams.remove(DeviceDataParamKeys.AUTH_TOKEN);
                    LOGI(BScannerManager.class.getSimpleName(), "param: " + loggedParams);

                    return params;
                }
            };

            gsonRequest.setShouldCache(false);
            gsonRequest.setShouldRetryServerErrors(true);

            gsonRequest.setTag(BSCANNER_TAG);

            VolleyHelper.getInstance(context).addToRequestQueue(gsonRequest, new DefaultRetryPolicy(120000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
    }

    /**
     * These strings are the form field names the server receives, case included, so renaming one
     * changes the request body.
     */
    private interface DeviceDataParamKeys {
        String VERSION = "version", AUTH_TOKEN = "authToken", OS = "os", MANUFACTURER = "Manufacturer", LANGUAGE_CODE = "LanguageCode",
                APP_UUID = "appuuid", UUID = "uuid", MAJOR = "major", MINOR = "minor", NAMESPACE = "namespace",
                INSTANCE = "instance";
    }

    private interface PromoCodeParamKeys {
        String PROMO_CODE = "promoCode", PROMO_CODE_TIME = "promoCodeTime";
    }

    private interface NotificationUpdateParamKeys {
        String THIRD_PARTY_NOTIFICATION_ID = "thirdPartyNotificationId";
    }
}
