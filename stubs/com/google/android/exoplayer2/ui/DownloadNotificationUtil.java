/*
 * Builds download notifications; progress counts only queued and started downloads, not removals,
 * and a failed download shows its message as title and text.
 */
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.google.android.exoplayer2.offline.DownloadManager;

/**
 * Stand-in for ExoPlayer 2.9's download notifications: the progress of the running downloads, and
 * a failed download.
 */
public final class DownloadNotificationUtil {
    private DownloadNotificationUtil() {
    }

    public static Notification buildProgressNotification(Context context, int smallIcon, String channelId,
                                                         PendingIntent contentIntent, String message,
                                                         DownloadManager.TaskState[] taskStates) {
        int downloads = 0;
        for (DownloadManager.TaskState taskState : taskStates) {
            if (!taskState.action.isRemoveAction && (taskState.state == DownloadManager.TaskState.STATE_STARTED
                    || taskState.state == DownloadManager.TaskState.STATE_QUEUED)) {
                downloads++;
            }
        }
        // Unlike ExoPlayer, which shows the downloads' overall percentage, this bar stays
        // indeterminate while any download counts, and hidden otherwise.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setContentTitle(message != null ? message : "\u2193 " + downloads)
                .setProgress(0, 0, downloads > 0)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public static Notification buildDownloadFailedNotification(Context context, int smallIcon, String channelId,
                                                               PendingIntent contentIntent, String message) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setContentTitle(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build();
    }
}
