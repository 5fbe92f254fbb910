/*
 * Gson target for a promo code answer: a success flag and a message.
 */
package com.obmeren.sdk.bscanner.promocode.model;

public class PromoCodeResponse {
    public boolean success;
    public String message;
}
