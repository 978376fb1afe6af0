package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Stand-in for OneSignal 3.x's extender service. A push arrives as an intent to the app's subclass
 * with the extras {@code title}, {@code body} and {@code launchURL}; the subclass processes it, and
 * when it returns false the stand-in shows the push itself, opening through
 * {@link NotificationOpenedReceiver}. {@link #displayNotification} builds a notification through the
 * given extender and posts it under the given id.
 */
public abstract class NotificationExtenderService extends Service {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_LAUNCH_URL = "launchURL";
    private static final String CHANNEL_ID = "fcm_fallback_notification_channel";
    private static int nextNotificationId = 1000;
    private OSNotificationPayload payload;

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
        public Integer androidNotificationId;
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    static OSNotificationPayload payloadOf(Intent intent) {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = intent.getStringExtra(EXTRA_TITLE);
        payload.body = intent.getStringExtra(EXTRA_BODY);
        payload.launchURL = intent.getStringExtra(EXTRA_LAUNCH_URL);
        return payload;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            OSNotificationReceivedResult result = new OSNotificationReceivedResult();
            result.payload = payloadOf(intent);
            payload = result.payload;
            if (!onNotificationProcessing(result)) {
                Intent opened = new Intent(this, NotificationOpenedReceiver.class).putExtras(intent);
                int id = nextNotificationId++;
                PendingIntent contentIntent = PendingIntent.getBroadcast(this, id, opened,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                post(id, builder().setContentIntent(contentIntent).setAutoCancel(true));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** A notification of the push being processed, before any extender. */
    private NotificationCompat.Builder builder() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(payload.title)
                .setContentText(payload.body);
    }

    private void post(int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, builder.build());
    }

    protected final void displayNotification(OverrideSettings overrideSettings) {
        NotificationCompat.Builder builder = builder();
        if (overrideSettings.extender != null) {
            builder = overrideSettings.extender.extend(builder);
        }
        post(overrideSettings.androidNotificationId != null ? overrideSettings.androidNotificationId : nextNotificationId++, builder);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
