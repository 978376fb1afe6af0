package com.onesignal;

/**
 * Stand-in for OneSignal 3.x's shown notification.
 */
public class OSNotification {
    public OSNotificationPayload payload;
}
