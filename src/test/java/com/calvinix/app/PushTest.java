/*
 * Robolectric tests of how the app handles OneSignal push messages. push builds a service intent
 * for CalvinixOnlineNotificationService carrying OneSignal's title, body and launch-URL extras,
 * and deliver starts that service on the device and dispatches it. Some titles make the service
 * store data or post notification 117 with a link, and others count new books and update the
 * launcher badge. The last test sends OneSignal's opened-notification broadcast and checks which
 * screen or link it starts.
 */
package com.calvinix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.calvinix.app.fragment.AudioPlayerTestNew;
import com.calvinix.app.service.CalvinixOnlineNotificationService;
import com.onesignal.NotificationExtenderService;
import com.onesignal.NotificationOpenedReceiver;
import com.onesignal.shortcutbadger.ShortcutBadger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.device.Device;

import static com.calvinix.app.AppTestSupport.shown;
import static com.calvinix.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MainApp app;
    private SharedPreferences prefs;
    /**
     * Notification 117 is the one the service is expected to post. The tests read it from this
     * manager through its Robolectric shadow.
     */
    private NotificationManager notifications;

    @BeforeClass
    public static void site() throws Exception {
        AppTestSupport.startSite();
    }

    @Before
    public void start() {
        app = (MainApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Only the title, body and launch URL are set, so those extras are all the service is given.
     */
    private static Intent push(String title, String body, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), CalvinixOnlineNotificationService.class)
                .putExtra(NotificationExtenderService.EXTRA_TITLE, title)
                .putExtra(NotificationExtenderService.EXTRA_BODY, body)
                .putExtra(NotificationExtenderService.EXTRA_LAUNCH_URL, url);
    }

    private void deliver(Device device, Intent push) {
        device.startService(push);
        // Dispatching after startService lets the device run the queued work, so the assertions
        // that follow see its results.
        device.dispatch();
    }

    @Test
    public void blockedBooksAreStoredAndRefusedByThePlayer() throws Exception {
        Device device = AppTestSupport.startApp();
        deliver(device, push("блоккниг", "Пётр Гринцевич, Иван Кароль", "https://m.knigavuhe.ru/"));
        // The body of this title is stored as the blocked-reader list, and no notification is
        // posted for it.
        assertEquals("Пётр Гринцевич, Иван Кароль", prefs.getString("blockbook", ""));
        assertNull(shadowOf(notifications).getNotification(117));
        // Opening a book by one of the blocked readers is expected to reach the player screen,
        // where the refusal toast is shown.
        AppTestSupport.tapFoundBook(device, "Гринцевич");
        waitUntil(device, "the refusal", () -> shown(device) instanceof AudioPlayerTestNew
                && "Доступ к аудиокниге ограничен по просьбе правообладателя.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void importantMessageOpensItsLink() throws Exception {
        Device device = AppTestSupport.startApp();
        deliver(device, push("ДляпользователейАудиокниги!", "Важное сообщение", "https://m.knigavuhe.ru/new/"));
        // This title posts notification 117, and tapping it is expected to open the launch URL
        // with ACTION_VIEW.
        Notification important = shadowOf(notifications).getNotification(117);
        Intent open = shadowOf(important.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://m.knigavuhe.ru/new/", open.getDataString());
    }

    @Test
    public void newBooksAreCountedAndBadgedAndShownWhenNotificationsAreOn() throws Exception {
        Device device = AppTestSupport.startApp();
        deliver(device, push("Книга А", "Описание А", "https://m.knigavuhe.ru/new/"));
        deliver(device, push("Книга Б", "Описание Б", "https://m.knigavuhe.ru/new/"));
        assertEquals(2, prefs.getInt("Book_count", 0));
        // Each ordinary title adds one to the count, and the list puts the newest title first, one
        // per line.
        assertEquals("Книга Б\nКнига А", prefs.getString("NewBooks", ""));
        assertEquals(2, ShortcutBadger.getCount());
        // While notificationnew is unset, books are counted and badged but no notification is
        // posted.
        assertNull(shadowOf(notifications).getNotification(117));
        prefs.edit().putBoolean("notificationnew", true).commit();
        deliver(device, push("Книга В", "Описание В", "https://m.knigavuhe.ru/new/"));
        assertEquals(3, prefs.getInt("Book_count", 0));
        Notification shown = shadowOf(notifications).getNotification(117);
        // With notificationnew on, the notification is posted and its tap opens SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Finishing the activity and starting the app again is expected to reset the launcher
        // badge to zero.
        device.current().finish();
        device.dispatch();
        AppTestSupport.startApp();
        assertEquals(0, ShortcutBadger.getCount());
    }

    @Test
    public void openingAPushTheStandInShowedCallsTheAppsHandler() throws Exception {
        Device device = AppTestSupport.startApp();
        // An opened push with an ordinary title is expected to bring up the splash screen.
        app.sendBroadcast(new Intent(app, NotificationOpenedReceiver.class)
                .putExtra(NotificationExtenderService.EXTRA_TITLE, "Книга"));
        device.dispatch();
        waitUntil(device, "the splash", () -> device.current() instanceof SplashActivity);
        // This title and launch URL are expected to open the link instead of the splash screen.
        app.sendBroadcast(new Intent(app, NotificationOpenedReceiver.class)
                .putExtra(NotificationExtenderService.EXTRA_TITLE, "ДляпользователейАудиокниги!")
                .putExtra(NotificationExtenderService.EXTRA_LAUNCH_URL, "https://m.knigavuhe.ru/"));
        // Runs the main looper until idle, so the broadcast has been handled before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://m.knigavuhe.ru/"));
    }
}
