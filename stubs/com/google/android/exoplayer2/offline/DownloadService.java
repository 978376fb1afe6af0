package com.google.android.exoplayer2.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.exoplayer2.scheduler.PlatformScheduler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.9's download service: hands the actions it is started with to the
 * subclass's download manager, shows the subclass's progress notification in the foreground while
 * tasks run (refreshed every update interval), passes every task change to onTaskStateChanged,
 * and stops when the manager is idle.
 */
public abstract class DownloadService extends Service {
    public static final String ACTION_INIT = "com.google.android.exoplayer.downloadService.action.INIT";
    public static final String ACTION_ADD = "com.google.android.exoplayer.downloadService.action.ADD";
    public static final String KEY_DOWNLOAD_ACTION = "download_action";
    public static final String KEY_FOREGROUND = "foreground";
    public static final long DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL = 1000;

    private final int foregroundNotificationId;
    private final long foregroundNotificationUpdateInterval;
    private final String channelId;
    private final int channelName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateForeground = this::updateForeground;
    private DownloadManager downloadManager;
    private DownloadManager.Listener managerListener;
    private boolean foreground;
    private int lastStartId;

    protected DownloadService(int foregroundNotificationId, long foregroundNotificationUpdateInterval,
                              String channelId, int channelName) {
        this.foregroundNotificationId = foregroundNotificationId;
        this.foregroundNotificationUpdateInterval = foregroundNotificationUpdateInterval;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    public static void start(Context context, Class<? extends DownloadService> clazz) {
        context.startService(new Intent(context, clazz).setAction(ACTION_INIT));
    }

    public static void startForeground(Context context, Class<? extends DownloadService> clazz) {
        Intent intent = new Intent(context, clazz).setAction(ACTION_INIT).putExtra(KEY_FOREGROUND, true);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startWithAction(Context context, Class<? extends DownloadService> clazz,
                                       DownloadAction action, boolean foreground) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            action.writeToStream(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(context, clazz).setAction(ACTION_ADD)
                .putExtra(KEY_DOWNLOAD_ACTION, bytes.toByteArray()).putExtra(KEY_FOREGROUND, foreground);
        if (foreground && Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(channelName),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        downloadManager = getDownloadManager();
        managerListener = new DownloadManager.Listener() {
            @Override
            public void onInitialized(DownloadManager manager) {
            }

            @Override
            public void onTaskStateChanged(DownloadManager manager, DownloadManager.TaskState taskState) {
                DownloadService.this.onTaskStateChanged(taskState);
                if (taskState.state == DownloadManager.TaskState.STATE_STARTED) {
                    updateForeground();
                }
            }

            @Override
            public void onIdle(DownloadManager manager) {
                stop();
            }
        };
        downloadManager.addListener(managerListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && intent.getBooleanExtra(KEY_FOREGROUND, false)) {
            updateForeground();
        }
        if (intent != null && ACTION_ADD.equals(intent.getAction())) {
            byte[] bytes = intent.getByteArrayExtra(KEY_DOWNLOAD_ACTION);
            try {
                downloadManager.handleAction(DownloadAction.deserializeFromStream(
                        DownloadAction.getDefaultDeserializers(), new DataInputStream(new ByteArrayInputStream(bytes))));
            } catch (IOException | RuntimeException e) {
                // an unreadable action is dropped
            }
        }
        if (downloadManager.isIdle()) {
            stop();
        }
        return START_STICKY;
    }

    private void updateForeground() {
        handler.removeCallbacks(updateForeground);
        Notification notification = getForegroundNotification(downloadManager.getAllTaskStates());
        startForeground(foregroundNotificationId, notification);
        foreground = true;
        if (!downloadManager.isIdle()) {
            handler.postDelayed(updateForeground, foregroundNotificationUpdateInterval);
        }
    }

    private void stop() {
        handler.removeCallbacks(updateForeground);
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        stopSelf(lastStartId);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(updateForeground);
        downloadManager.removeListener(managerListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract DownloadManager getDownloadManager();

    protected abstract Notification getForegroundNotification(DownloadManager.TaskState[] taskStates);

    /**
     * Nothing in this stub calls this method, so no scheduler is ever used and work is never
     * deferred. The library's download service hands the scheduler it returns the download
     * requirements, so the system restarts the service once they are met.
     */
    protected PlatformScheduler getScheduler() {
        return null;
    }

    protected void onTaskStateChanged(DownloadManager.TaskState taskState) {
    }
}
