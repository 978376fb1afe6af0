package com.onesignal;

/**
 * Stand-in for OneSignal 3.x's received push, as an extender service is given it.
 */
public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
