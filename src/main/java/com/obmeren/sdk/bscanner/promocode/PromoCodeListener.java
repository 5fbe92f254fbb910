/*
 * Callback pair for a promo code call: success gets the response and failure gets a message.
 */
package com.obmeren.sdk.bscanner.promocode;

import com.obmeren.sdk.bscanner.promocode.model.PromoCodeResponse;

public interface PromoCodeListener {
    void onPromoCodeSuccess (PromoCodeResponse promoCodeResponse);
    void onPromoCodeError (String errorMessage);
}
