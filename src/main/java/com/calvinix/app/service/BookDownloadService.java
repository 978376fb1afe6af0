/*
 * Runs ExoPlayer downloads of books as a foreground service and keeps a record of finished
 * downloads in the default shared preferences. The download manager comes from the application
 * object, and a job scheduler is supplied only on API 21 and above. Each task state change feeds
 * `onTaskStateChanged`, which keeps two parallel comma-terminated lists in step:
 * "Book_downloads_url" and "Book_downloads_title". A finished download adds one entry to each
 * list, and a remove action deletes the matching entries. A failed download posts its own
 * notification.
 */
package com.calvinix.app.service;

import android.app.Notification;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.calvinix.app.MainApp;
import com.calvinix.app.R;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationUtil;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;

public class BookDownloadService extends DownloadService {

    /**
     * The constructor and both notification builders use this same channel id, so progress and
     * failure notifications share one channel.
     */
    private static final String CHANNEL_ID = "download_channel";
    private static final int JOB_ID = 1;
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    public BookDownloadService() {
        // Notification id 1 is the foreground progress notification. Failure notifications are
        // offset in `onTaskStateChanged` so they don't replace it.
        super(FOREGROUND_NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                CHANNEL_ID, R.string.exo_download_notification_channel_name);
    }

    @Override
    public DownloadManager getDownloadManager() {
        // The cast requires the running Application to be `MainApp`; any other application class
        // throws `ClassCastException` here.
        return ((MainApp) getApplication()).getDownloadManager();
    }

    @Override
    public Notification getForegroundNotification(DownloadManager.TaskState[] taskStates) {
        // The progress notification is rebuilt from the current task states. It has no content
        // intent and no message, only the per-task progress.
        return DownloadNotificationUtil.buildProgressNotification(
                /* context= */ this,
                R.drawable.ic_stat_downloader,
                CHANNEL_ID,
                /* contentIntent= */ null,
                /* message= */ null,
                taskStates);
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // Below API 21 this returns null, so downloads are not rescheduled by a platform job after
        // the service stops.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    public void onTaskStateChanged(DownloadManager.TaskState taskState) {
        // `url` and `mediaTitle` stay empty unless the action carries a non-empty uri or data.
        // Every list update below is skipped when either one is empty.
        Notification notification = null;
        String url = "";
        String mediaTitle = "";
        if (taskState.action.uri != null && !taskState.action.uri.toString().isEmpty()) {
            url = taskState.action.uri.toString();
        }
        if (taskState.action.data != null && taskState.action.data.length > 0) {
            // The action's data bytes hold the book title as UTF-8.
            mediaTitle = Util.fromUtf8Bytes(taskState.action.data);
        }
        // A remove action only edits the stored lists and returns early, so it never posts a
        // notification.
        if (taskState.action.isRemoveAction) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (settings != null && settings.contains("Book_downloads_url") && settings.contains("Book_downloads_title")) {
                String urlList = settings.getString("Book_downloads_url", "");
                String titleList = settings.getString("Book_downloads_title", "");
                if (!mediaTitle.isEmpty() && !url.isEmpty() && !urlList.isEmpty() && !titleList.isEmpty()
                        && urlList.contains(url) && titleList.contains(mediaTitle)) {
                    // A removal deletes the whole entries "url," and "title," from the lists. For
                    // example, removing b from "a,b,ab," leaves "a,ab,".
                    String newUrlList = ("," + urlList).replace("," + url + ",", ",").substring(1);
                    String newTitleList = ("," + titleList).replace("," + mediaTitle + ",", ",").substring(1);
                    settings.edit().putString("Book_downloads_url", newUrlList).apply();
                    settings.edit().putString("Book_downloads_title", newTitleList).apply();
                }
            }
            return;
        }
        if (taskState.state == DownloadManager.TaskState.STATE_COMPLETED) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (settings != null && settings.contains("Book_downloads_url") && settings.contains("Book_downloads_title")) {
                String urlList = settings.getString("Book_downloads_url", "");
                String titleList = settings.getString("Book_downloads_title", "");
                // A completed task without both a url and a title leaves the lists untouched.
                if (mediaTitle.isEmpty() || url.isEmpty()) {
                    return;
                }

                // If either list is empty, both are reset to a single entry so the two lists stay
                // in step.
                if (urlList.isEmpty() || titleList.isEmpty()) {
                    settings.edit().putString("Book_downloads_url", url + ",").apply();
                    settings.edit().putString("Book_downloads_title", mediaTitle + ",").apply();
                } else if (!("," + urlList).contains("," + url + ",") && !("," + titleList).contains("," + mediaTitle + ",")) {
                    settings.edit().putString("Book_downloads_url", urlList + url + ",").apply();
                    settings.edit().putString("Book_downloads_title", titleList + mediaTitle + ",").apply();
                }
            } else if (settings != null) {
                if (!url.isEmpty() && !mediaTitle.isEmpty()) {
                    settings.edit().putString("Book_downloads_url", url + ",").apply();
                    settings.edit().putString("Book_downloads_title", mediaTitle + ",").apply();
                }
            }
        } else if (taskState.state == DownloadManager.TaskState.STATE_FAILED) {
            // Without an error message, the failure text is just the title, or the fixed fallback
            // text when there is no title.
            String errorMessage = taskState.error != null ? taskState.error.getMessage() : null;
            if (errorMessage != null && !errorMessage.isEmpty()) {
                notification = DownloadNotificationUtil.buildDownloadFailedNotification(this, R.drawable.ic_stat_downerr,
                        CHANNEL_ID, null, (mediaTitle.isEmpty() ? "Ошибка при загрузке!" : mediaTitle) + "\n" + errorMessage);
            } else {
                notification = DownloadNotificationUtil.buildDownloadFailedNotification(this, R.drawable.ic_stat_downerr,
                        CHANNEL_ID, null, mediaTitle.isEmpty() ? "Ошибка при загрузке!" : mediaTitle);
            }
        }
        if (notification != null) {
            // The id is offset by 2; for taskId 0 this gives 2, which differs from
            // `FOREGROUND_NOTIFICATION_ID` 1.
            NotificationUtil.setNotification(this, taskState.taskId + 2, notification);
        }
    }

}
