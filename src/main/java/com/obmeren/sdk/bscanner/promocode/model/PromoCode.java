package com.obmeren.sdk.bscanner.promocode.model;

public class PromoCode {
    public String promoCode;
    public long timeStamp;

    /**
     * Equality and hash use only promoCode, so the same code entered twice is stored once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PromoCode code = (PromoCode) o;

        return promoCode != null ? promoCode.equals(code.promoCode) : code.promoCode == null;
    }

    @Override
    public int hashCode() {
        return promoCode != null ? promoCode.hashCode() : 0;
    }
}
