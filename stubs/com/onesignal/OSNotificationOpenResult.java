package com.onesignal;

/**
 * Stand-in for OneSignal 3.x's opened-notification result.
 */
public class OSNotificationOpenResult {
    public OSNotification notification;
}
