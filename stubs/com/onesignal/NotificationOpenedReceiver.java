package com.onesignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in part of OneSignal 3.x: a notification the push stand-in showed itself opens through
 * here, which hands its payload to the app's opened-handler.
 */
public class NotificationOpenedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        OneSignal.notificationOpened(NotificationExtenderService.payloadOf(intent));
    }
}
