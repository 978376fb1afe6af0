package com.onesignal;

/**
 * Stand-in for OneSignal 3.x's push payload: what a push carries.
 */
public class OSNotificationPayload {
    public String title;
    public String body;
    public String launchURL;
}
