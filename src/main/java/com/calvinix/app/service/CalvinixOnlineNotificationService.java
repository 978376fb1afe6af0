/*
 * Handles OneSignal push payloads and replaces the default notification with custom RemoteViews
 * layouts, choosing a layout by the payload title. `onNotificationProcessing` copies the payload
 * into fields, and the extender lambda reads those fields. The title "блоккниг" only stores its
 * body in preferences. "ДляпользователейАудиокниги!" shows a notice that opens the launch URL.
 * Every other title is treated as a new book: it is added to the "NewBooks" list, "Book_count"
 * goes up, and the launcher badge is set to that count. The extender runs whether or not the push
 * is displayed, so preferences and the badge change either way.
 */
package com.calvinix.app.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.calvinix.app.R;
import com.calvinix.app.SplashActivity;
import com.crashlytics.android.Crashlytics;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.shortcutbadger.ShortcutBadger;

/**
 * Сервис для обработки уведомлений из OneSignal
 */
public class CalvinixOnlineNotificationService extends NotificationExtenderService {
    /**
     * Each of these fields is overwritten at the start of every `onNotificationProcessing` call,
     * and the extender lambda reads them later.
     */
    private SharedPreferences mSettings;
    private String title;
    private String opisanie;
    private String url;
    /**
     * `count` starts at 1. It is reloaded from "Book_count" only when both book keys exist.
     * Otherwise the default branch stores whatever value the field holds, which is 1 on a new
     * service instance.
     */
    private int count = 1;
    /**
     * Collapsed and expanded layouts are recreated per push. Every text and image change is
     * applied to both so they stay consistent.
     */
    private RemoteViews views;
    private RemoteViews bigViews;

    @Override
    public boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        Context context = getApplicationContext();
        views = new RemoteViews(getPackageName(), R.layout.bar_service);
        bigViews = new RemoteViews(getPackageName(), R.layout.bar_service_expanded);
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        title = receivedResult.payload.title;
        opisanie = receivedResult.payload.body;
        url = receivedResult.payload.launchURL;
        /* Var with the info to override  */
        OverrideSettings overrideSettings = new OverrideSettings();
        // A fixed id makes each displayed push replace the previous one rather than stack in the
        // shade.
        overrideSettings.androidNotificationId = 117;
        /* Extender received to edit the notification */
        overrideSettings.extender = builder -> {

            try {
                // If the launch URL, title or body is missing, no branch runs and the builder is
                // returned unchanged.
                if (url != null && title != null && opisanie != null) {
                    switch (title) {
                        // The body is kept in "blockbook" and nothing about the builder is
                        // changed.
                        case "блоккниг":
                            if (mSettings != null) {
                                mSettings.edit().putString("blockbook", opisanie).apply();
                            }
                            break;
                        // This notice opens the payload URL in whatever activity handles
                        // ACTION_VIEW. The new-task flag is needed because the intent is launched
                        // from outside an activity.
                        case "ДляпользователейАудиокниги!":
                            PendingIntent resultPendingIntent;
                            Intent mainIntent = new Intent(Intent.ACTION_VIEW);
                            mainIntent.setData(Uri.parse(url));
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            resultPendingIntent = PendingIntent.getActivity(context, 0,
                                    mainIntent, 0);
                            // The book counter is hidden, and a fixed heading with the push body
                            // is shown instead.
                            views.setViewVisibility(R.id.count_book, View.GONE);
                            bigViews.setViewVisibility(R.id.count_book, View.GONE);
                            views.setImageViewResource(R.id.status_bar_book_art, R.drawable.ic_action_notification_new);
                            bigViews.setImageViewResource(R.id.status_bar_book_art, R.drawable.ic_action_notification_new);
                            views.setTextViewText(R.id.status_bar_title, "Важно!");
                            bigViews.setTextViewText(R.id.status_bar_title, "Важно!");
                            views.setTextViewText(R.id.status_bar_opisanie, opisanie);
                            bigViews.setTextViewText(R.id.status_bar_opisanie, opisanie);
                            builder.setContentIntent(resultPendingIntent)
                                    .setSmallIcon(R.drawable.ic_stat_music)
                                    .setCustomContentView(views)
                                    .setCustomBigContentView(bigViews)
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setContentTitle(title)
                                    .setContentText(opisanie)
                                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                                    .setAutoCancel(true);
                            break;
                        default:
                            PendingIntent pendingIntent;
                            // A tap reopens `SplashActivity`; the clear-top and single-top flags
                            // reuse an existing instance if it is on top.
                            Intent intent = new Intent(context, SplashActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                            String newBookTitle;
                            // Example: NewBooks "A" and Book_count 1, then a push titled "B",
                            // gives NewBooks "B\nA", count 2, and a badge of 2. The newest title
                            // comes first.
                            if (mSettings != null && mSettings.contains("Book_count") && mSettings.contains("NewBooks")) {
                                newBookTitle = mSettings.getString("NewBooks", "");
                                count = mSettings.getInt("Book_count", 0);
                                newBookTitle = title + "\n" + newBookTitle;
                                mSettings.edit().putString("NewBooks", newBookTitle).apply();
                                count++;
                                mSettings.edit().putInt("Book_count", count).apply();
                                if (ShortcutBadger.isBadgeCounterSupported(context)) {
                                    ShortcutBadger.applyCount(context, count);
                                }
                            } else {
                                // When either key is missing, the list restarts with just this
                                // title, and `count` is stored as it stands.
                                newBookTitle = title;
                                if (mSettings != null) {
                                    mSettings.edit().putInt("Book_count", count).apply();
                                    mSettings.edit().putString("NewBooks", newBookTitle).apply();
                                }
                                if (ShortcutBadger.isBadgeCounterSupported(context)) {
                                    ShortcutBadger.applyCount(context, count);
                                }
                            }
                            // The collapsed view keeps its art hidden and shows the counter. The
                            // art images set below still take effect in the expanded view.
                            views.setViewVisibility(R.id.status_bar_book_art, View.GONE);
                            views.setTextViewText(R.id.count_book, Integer.toString(count));
                            bigViews.setTextViewText(R.id.count_book, Integer.toString(count));
                            // With more than one new book, the heading shows the `book_new` text
                            // plus the count, and the body lists all titles. A single book shows
                            // its own title and body.
                            if (count > 1) {
                                views.setImageViewResource(R.id.status_bar_book_art, R.drawable.books);
                                bigViews.setImageViewResource(R.id.status_bar_book_art, R.drawable.books);
                                views.setTextViewText(R.id.status_bar_title, getString(R.string.book_new) + " " + count);
                                bigViews.setTextViewText(R.id.status_bar_title, getString(R.string.book_new) + " " + count);
                                views.setTextViewText(R.id.status_bar_opisanie, newBookTitle);
                                bigViews.setTextViewText(R.id.status_bar_opisanie, newBookTitle);
                            } else {
                                views.setImageViewResource(R.id.status_bar_book_art, R.drawable.book);
                                bigViews.setImageViewResource(R.id.status_bar_book_art, R.drawable.book);
                                views.setTextViewText(R.id.status_bar_title, newBookTitle);
                                bigViews.setTextViewText(R.id.status_bar_title, newBookTitle);
                                views.setTextViewText(R.id.status_bar_opisanie, opisanie);
                                bigViews.setTextViewText(R.id.status_bar_opisanie, opisanie);
                            }
                            builder.setContentIntent(pendingIntent)
                                    .setSmallIcon(R.drawable.ic_stat_music)
                                    .setCustomContentView(views)
                                    .setCustomBigContentView(bigViews)
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setContentTitle(title)
                                    .setContentText(opisanie)
                                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                                    .setAutoCancel(true);
                            break;
                    }
                }
            } catch (Exception e) {
                // A fixed key is set before logging so this failure can be told apart. The
                // exception is swallowed and the builder is still returned.
                Crashlytics.setString("HGHHGJ", "NOTIFICATIONONESIGNAL");
                Crashlytics.logException(e);
            }
            return builder;
        };
        // A push is shown when the "notificationnew" preference is on. The
        // "ДляпользователейАудиокниги!" title is shown even with that preference off, and
        // "блоккниг" is never shown. A push that is not shown still runs the extender, which
        // stores the blocked books and counts new ones.
        boolean isSetting = mSettings != null && mSettings.getBoolean("notificationnew", false);
        // When nothing is displayed, the extender runs against a throwaway builder on a "push"
        // channel. The notification it builds is discarded.
        boolean shown = false;
        if (isSetting || (title != null && !title.isEmpty() && title.equals("ДляпользователейАудиокниги!"))) {
            if (!"блоккниг".equals(title)) {
                displayNotification(overrideSettings);
                shown = true;
            }
        }
        if (!shown) {
            overrideSettings.extender.extend(new NotificationCompat.Builder(context, "push"));
        }
        // Returning true tells OneSignal not to post its own default notification for this
        // payload.
        return true;
    }

}
