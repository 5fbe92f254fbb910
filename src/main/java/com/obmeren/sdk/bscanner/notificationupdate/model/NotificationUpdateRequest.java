/*
 * Request body for updating one notification. Equality and hash use only thirdPartyNotificationId,
 * so two requests with the same id but different authToken count as duplicates in sets or maps.
 */
package com.obmeren.sdk.bscanner.notificationupdate.model;

public class NotificationUpdateRequest {
    public int thirdPartyNotificationId;
    public String authToken;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationUpdateRequest request = (NotificationUpdateRequest) o;

        return this.thirdPartyNotificationId == request.thirdPartyNotificationId;
    }

    @Override
    public int hashCode() {
        return thirdPartyNotificationId;
    }
}
