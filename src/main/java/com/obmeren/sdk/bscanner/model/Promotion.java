/*
 * Holds the result of a promotion lookup and passes it on either as a Parcel between Android
 * components or as a JSONObject from getPromotionJsonObject. Writing and reading the Parcel walk
 * the seven fields in the same order, and the boolean travels as a single byte.
 */
package com.obmeren.sdk.bscanner.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotion implements Parcelable {
    public boolean success;
    public String promotionName;
    public String messageTitle;
    public String messageText;
    public String equipmentNumber;
    public String locationCode;
    public int thirdPartyNotificationId;

    public Promotion() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // success is encoded as byte 1 or 0, and the Parcel constructor turns any nonzero byte
        // back into true.
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeString(this.promotionName);
        dest.writeString(this.messageTitle);
        dest.writeString(this.messageText);
        dest.writeString(this.equipmentNumber);
        dest.writeString(this.locationCode);
        dest.writeInt(this.thirdPartyNotificationId);
    }

    protected Promotion(Parcel in) {
        this.success = in.readByte() != 0;
        this.promotionName = in.readString();
        this.messageTitle = in.readString();
        this.messageText = in.readString();
        this.equipmentNumber = in.readString();
        this.locationCode = in.readString();
        this.thirdPartyNotificationId = in.readInt();
    }

    public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
        @Override
        public Promotion createFromParcel(Parcel source) {
            return new Promotion(source);
        }

        @Override
        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };

    /**
     * Builds a new object on each call, with keys named after the fields. A null string removes
     * its key instead of storing null, so a Promotion whose messageText is null yields JSON with
     * no messageText key. A JSONException is only printed, and the object built so far is
     * returned.
     */
    public JSONObject getPromotionJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("success",success);
            jsonObject.put("promotionName",promotionName);
            jsonObject.put("messageTitle",messageTitle);
            jsonObject.put("messageText",messageText);
            jsonObject.put("equipmentNumber",equipmentNumber);
            jsonObject.put("locationCode",locationCode);
            jsonObject.put("thirdPartyNotificationId",thirdPartyNotificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
