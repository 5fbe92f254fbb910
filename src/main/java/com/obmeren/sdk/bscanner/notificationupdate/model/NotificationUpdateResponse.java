/*
 * Server answer to a notification update: a success flag and a message, both printed by toString.
 */
package com.obmeren.sdk.bscanner.notificationupdate.model;

public class NotificationUpdateResponse {
    public boolean success;
    public String message;

    @Override
    public String toString() {
        return "success: " + success + " message: " + message;
    }
}
