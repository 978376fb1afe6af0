/*
 * Drives the app under Robolectric against a local site and checks four separate features. The car
 * browser walks genres, book pages and a book's tracks. The rate dialog picks the store app or the
 * web page, depending on which intent resolves. The main screen handles the privacy link, toggles
 * the drawer with the menu key and asks before leaving on back. The backup agent registers its
 * helpers and flags a backup request. Each test starts its own app, and asynchronous results are
 * polled with waitUntil rather than awaited for a fixed time.
 */
package com.calvinix.app;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.media.CarBrowser;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;

import com.calvinix.app.playlistcore.data.PlaybackState;
import com.calvinix.app.service.BackupAgent;
import com.calvinix.app.service.MediaService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import standin.device.Device;

import static com.calvinix.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarAndScreenTest {
    @BeforeClass
    public static void site() throws Exception {
        AppTestSupport.startSite();
    }

    /**
     * car.children returns a one-slot array that is filled later, when the browser sends its
     * answer. This helper polls until slot 0 is non-null and returns it, so an empty list counts
     * as an answer, while no answer at all makes waitUntil time out.
     */
    private static List<MediaBrowserCompat.MediaItem> children(Device device, CarBrowser car, String parent) throws Exception {
        List<MediaBrowserCompat.MediaItem>[] sent = car.children(parent);
        waitUntil(device, "the children of " + parent, () -> sent[0] != null);
        return sent[0];
    }

    @Test
    public void carBrowsesGenresBooksPagesAndPlaysABook() throws Exception {
        Device device = AppTestSupport.startApp();
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        // The service must be started on the device before device.service can hand back an
        // instance for CarBrowser to wrap.
        device.startService(new Intent(app, MediaService.class));
        CarBrowser car = new CarBrowser(device.service(MediaService.class));
        // A book asked for before any list was loaded has no tracks.
        assertTrue(children(device, car, "book0").isEmpty());
        // The root's children are the genres, and a genre's media id is its page address, so it
        // can be passed straight back as a parent.
        List<MediaBrowserCompat.MediaItem> genres = children(device, car, car.root());
        assertEquals("https://m.knigavuhe.ru/genre/fantastika/", genres.get(0).getMediaId());
        List<MediaBrowserCompat.MediaItem> books = children(device, car, genres.get(0).getMediaId());
        // A genre page holds 6 books followed by the next-page marker, so the list has 7 entries
        // and the marker is at index 6.
        assertEquals(7, books.size());
        assertEquals(MediaService.MEDIA_ID_MUSICS_NEXT_PAGE, books.get(6).getMediaId());
        // The same marker id is requested twice, and the assertion below expects the second answer
        // to be the last page, so each request of the marker moves one page further on.
        List<MediaBrowserCompat.MediaItem> third = children(device, car, MediaService.MEDIA_ID_MUSICS_NEXT_PAGE);
        third = children(device, car, MediaService.MEDIA_ID_MUSICS_NEXT_PAGE);
        // 14 books of the genre less the one by the author the car hides: 6, 6, then 1 with no next page.
        assertFalse(third.get(third.size() - 1).getMediaId().equals(MediaService.MEDIA_ID_MUSICS_NEXT_PAGE));
        // The first book on the last page is remembered by title so that its tracks can be
        // recognised by their subtitle.
        String title = third.get(0).getDescription().getTitle().toString();
        // Requesting book0 now, after pages have been listed, starts playback, which the next line
        // waits for through the playlist manager.
        children(device, car, "book0");
        waitUntil(device, "the book playing", () -> app.getPlaylistManager().getCurrentPlaybackState() == PlaybackState.PLAYING);
        List<MediaBrowserCompat.MediaItem> tracks = children(device, car, "book0");
        // The track list opens with the previous-page marker, then playable tracks whose subtitle
        // is the book's title; asking for that marker yields 22 items.
        assertEquals(MediaService.MEDIA_ID_MUSICS_PREV_PAGE, tracks.get(0).getMediaId());
        assertTrue(tracks.get(1).isPlayable());
        assertEquals(title, tracks.get(1).getDescription().getSubtitle().toString());
        assertEquals(22, children(device, car, MediaService.MEDIA_ID_MUSICS_PREV_PAGE).size());

        // Both the position and the state are checked in one condition, so the search must bring
        // playback back to the first track and keep it playing.
        app.getPlaylistManager().setCurrentPosition(1);
        device.service(MediaService.class).search(title);
        waitUntil(device, "the first track again", () -> app.getPlaylistManager().getCurrentPosition() == 0
                && app.getPlaylistManager().getCurrentPlaybackState() == PlaybackState.PLAYING);
    }

    @Test
    public void rateDialogOpensStoreOrWebPage() throws Exception {
        Device device = AppTestSupport.startApp();
        MainActivity main = (MainActivity) device.current();
        // Choosing the report item opens the rate dialog, which is then fetched as Robolectric's
        // most recent dialog.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.report));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // With activity checking on, an intent that no registered activity resolves is not
        // started, so the ResolveInfo entries added below decide which intent the dialog's button
        // ends up starting.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "Browser";
        // At first only the store's web page resolves, to a browser package.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.calvinix.app")), browser);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click handler finish before the started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.calvinix.app", web.getDataString());

        // Once the market intent resolves too, the dialog is opened again and this time the market
        // address is started instead of the web page.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calvinix.app"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, store);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.report));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.calvinix.app", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyLinkBackDialogAndMenuKey() throws Exception {
        Device device = AppTestSupport.startApp();
        MainActivity main = (MainActivity) device.current();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.confid, 0);
        assertEquals("https://app-policy.example/privacy_policy_2/", shadowOf(main).getNextStartedActivity().getDataString());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Two menu-key presses toggle the drawer open and then shut; the second of waiting after
        // each lets the drawer settle before isDrawerOpen is read.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        device.waitFor(java.time.Duration.ofSeconds(1));
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        device.waitFor(java.time.Duration.ofSeconds(1));
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // On the leave dialog, the negative button starts a HOME-category intent without finishing
        // the activity, while the positive button, tried next, finishes it.
        main.onBackPressed();
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
        leave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backupHelpersAndRequest() throws Exception {
        // Robolectric creates and attaches the agent, so its helper dispatcher is already built.
        BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);
        Object dispatcher = agent.getClass().getMethod("getDispatcher").invoke(agent);
        // mHelpers is a private field of the dispatcher, read by reflection, whose map is keyed by
        // helper name.
        Field helpers = dispatcher.getClass().getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        // The key set is compared as a string, so the order of the two names matters as much as
        // the names themselves.
        assertEquals("[prefs, read_list_news.realm]", ((Map<?, ?>) helpers.get(dispatcher)).keySet().toString());
        // requestBackup must mark the data as changed in the backup manager, which the shadow
        // reports through isDataChanged.
        BackupAgent.requestBackup(RuntimeEnvironment.getApplication());
        assertTrue(shadowOf(new BackupManager(RuntimeEnvironment.getApplication())).isDataChanged());
    }
}
