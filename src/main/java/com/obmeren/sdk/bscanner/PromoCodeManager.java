/*
 * Submits promo codes through BScannerManager when online, and otherwise stores the codes together
 * with the app UUID and auth token in BScannerPreferenceManager. A single lazily created instance
 * keeps those values, the context and the listener across calls. The argument form builds a
 * one-code list stamped with the current time; the no-argument form reloads all three stored
 * values and retries, with the listener from the last argument call.
 */
package com.obmeren.sdk.bscanner;

import android.content.Context;
import android.text.TextUtils;

import com.obmeren.sdk.bscanner.promocode.PromoCodeListener;
import com.obmeren.sdk.bscanner.promocode.model.PromoCode;
import com.obmeren.sdk.bscanner.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import static com.obmeren.sdk.bscanner.utils.LogUtils.LOGI;

public class PromoCodeManager {
    private static final String TAG = PromoCodeManager.class.getSimpleName();
    /**
     * The context from the first getInstance call is kept for every later call.
     */
    private static PromoCodeManager mInstance;
    private List<PromoCode> mPromoCode;
    private Context mContext;
    private PromoCodeListener mPromoCodeListener;
    private String mAppUUID;
    private String mAuthToken;

    public static PromoCodeManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PromoCodeManager(context);
        }
        return mInstance;
    }

    private PromoCodeManager(Context context) {
        mContext = context;
    }

    public void syncPromoCode() {
        BScannerPreferenceManager bScannerPreferenceManager = BScannerPreferenceManager.getInstance(mContext);
        mAppUUID = bScannerPreferenceManager.getAppUuid();
        mAuthToken = bScannerPreferenceManager.getAuthToken();
        mPromoCode = bScannerPreferenceManager.getPromoCode();
        sendPromoCode();
    }

    /**
     * autoSync is persisted first, even when the code is then not sent.
     */
    public void syncPromoCode(String appUUID, String authToken, String code, boolean autoSync, PromoCodeListener promoCodeListener) {
        LOGI(TAG, "syncPromoCode");
        BScannerPreferenceManager bScannerPreferenceManager = BScannerPreferenceManager.getInstance(mContext);
        bScannerPreferenceManager.setAutoSync(autoSync);
        // Empty arguments fall back to stored values, so a caller can pass only the code after an
        // earlier call saved the rest.
        mAppUUID = TextUtils.isEmpty(appUUID) ? bScannerPreferenceManager.getAppUuid() : appUUID;
        mAuthToken = TextUtils.isEmpty(authToken) ? bScannerPreferenceManager.getAuthToken() : authToken;
        mPromoCodeListener = promoCodeListener;
        mPromoCode = new ArrayList<>();
        PromoCode promoCode = new PromoCode();
        promoCode.promoCode = code;
        // The timestamp records when the code was submitted here, not when it reaches the server.
        promoCode.timeStamp = System.currentTimeMillis();
        mPromoCode.add(promoCode);
        sendPromoCode();
    }

    private void sendPromoCode() {
        if (mPromoCode != null && !mPromoCode.isEmpty()) {
            BScannerPreferenceManager bScannerPreferenceManager = BScannerPreferenceManager.getInstance(mContext);
            if (Utils.isInternetConnected(mContext)) {
                BScannerManager.sendPromoCode(mContext, mAppUUID, mAuthToken, mPromoCode, mPromoCodeListener);
            } else {
                LOGI(TAG, "sendPromoCode: No Internet connection");
                // All three values are saved together because the no-argument syncPromoCode reads
                // them back as a set.
                bScannerPreferenceManager.setPromoCode(mPromoCode);
                bScannerPreferenceManager.setAppUuid(mAppUUID);
                bScannerPreferenceManager.setAuthToken(mAuthToken);
            }
        }
    }
}
