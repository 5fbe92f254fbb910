/*
 * Callback pair for a notification update: one receives the parsed response and the other an error
 * message.
 */
package com.obmeren.sdk.bscanner.notificationupdate;

import com.obmeren.sdk.bscanner.notificationupdate.model.NotificationUpdateResponse;

public interface UpdateNotificationListener {
    void onUpdateNotificationSuccess(NotificationUpdateResponse notificationUpdateResponse);

    void onUpdateNotificationError(String errorMessage);
}
