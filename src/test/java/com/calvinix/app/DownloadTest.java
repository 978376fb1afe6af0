/*
 * Checks a book's track downloads against the local site. It downloads one track, then all, and
 * removes them from the book's panel. A failed download must raise a notification and stay
 * untracked. The downloads screen must list, delete and open books, and a downloaded track must
 * play with the site stopped. Progress is read from two comma-joined preference strings, from the
 * tracker's isDownloaded and from the files in the downloads folder, each polled with waitUntil,
 * since downloads finish asynchronously. openBook leaves the book's download panel open for the
 * row helper.
 */
package com.calvinix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calvinix.app.fragment.AudioPlayerTestNew;
import com.calvinix.app.fragment.listdownload;
import com.calvinix.app.helper.DownloadTracker;
import com.calvinix.app.playlistcore.data.PlaybackState;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import standin.device.Device;
import standin.site.SiteServer;

import static com.calvinix.app.AppTestSupport.shown;
import static com.calvinix.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * This is the first track of the book opened in most tests; the preference string stores it
     * followed by a comma.
     */
    private static final String TRACK1 = "https://m.knigavuhe.ru/audio/125/1.wav";
    private Device device;
    private SharedPreferences prefs;
    private MainApp app;

    @BeforeClass
    public static void site() throws Exception {
        AppTestSupport.startSite();
    }

    /**
     * Before each test, the application and its default preferences are taken from the running
     * Robolectric app.
     */
    @Before
    public void start() {
        app = (MainApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Opens the book, expecting the given number of tracks, then taps its download button and
     * pauses briefly for the panel to show.
     */
    private void openBook(String title, int tracks) throws Exception {
        device = AppTestSupport.startApp();
        AppTestSupport.openBook(device, title, tracks);
        device.current().findViewById(R.id.imageButtonDownload).performClick();
        device.waitFor(Duration.ofMillis(300));
    }

    /**
     * getChildAt counts only the child views currently attached, so position indexes a shown row,
     * and the result is null when there is no such row.
     */
    private View row(int id, int position) {
        RecyclerView rows = device.current().findViewById(id);
        return rows.getChildAt(position);
    }

    /**
     * True only when the tracker reports the address as downloaded and the downloads folder holds
     * at least one file; the folder check does not tie a file to that address.
     */
    private boolean cached(String url) {
        return app.getDownloadTracker().isDownloaded(Uri.parse(url))
                && new File(app.getDownloadDirectory(), "downloads").listFiles().length > 0;
    }

    @Test
    public void downloadsOneThenAllAndRemovesThemFromThePanel() throws Exception {
        openBook("Мост старого маяка", 3);
        row(R.id.listBookDownload, 0).findViewById(R.id.download_button).performClick();
        // Each downloaded address is appended with a trailing comma, so one track gives that
        // address plus a comma; its title is stored as the book's name with the chapter in
        // brackets.
        waitUntil(device, "the first track", () -> prefs.getString("Book_downloads_url", "").equals(TRACK1 + ","));
        assertEquals("Мост старого маяка(Глава 1),", prefs.getString("Book_downloads_title", ""));
        assertTrue(cached(TRACK1));
        device.current().findViewById(R.id.buttonDownloadAll).performClick();
        // split drops trailing empty strings, so three titles each ending in a comma split into
        // exactly 3 parts.
        waitUntil(device, "every track", () -> prefs.getString("Book_downloads_title", "").split(",").length == 3);
        assertEquals(3, new File(app.getDownloadDirectory(), "downloads").listFiles().length);

        device.current().findViewById(R.id.imageButtonDownload).performClick();
        device.current().findViewById(R.id.buttonRemoveAll).performClick();
        // The default "x" keeps a missing key from passing as an empty list; only an emptied
        // string together with an emptied folder ends the wait.
        waitUntil(device, "nothing downloaded", () -> prefs.getString("Book_downloads_url", "x").isEmpty()
                && new File(app.getDownloadDirectory(), "downloads").listFiles().length == 0);
        assertEquals("", prefs.getString("Book_downloads_title", "x"));
    }

    @Test
    public void failedDownloadIsNotifiedAndUntracked() throws Exception {
        openBook("Ключ пустого дома", 4);
        // Row 1 is the book's second chapter, whose file the site lacks. The failure is expected
        // as notification 2, whose title begins with the chapter's title and a newline.
        row(R.id.listBookDownload, 1).findViewById(R.id.download_button).performClick();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(device, "the failure", () -> shadowOf(manager).getNotification(2) != null);
        Notification failed = shadowOf(manager).getNotification(2);
        assertTrue(failed.extras.getString(Notification.EXTRA_TITLE).startsWith("Ключ пустого дома(Глава 2)\n"));
        assertFalse(app.getDownloadTracker().isDownloaded(Uri.parse("https://m.knigavuhe.ru/audio/135/missing-2.wav")));
    }

    @Test
    public void downloadsScreenOpensDeletesAndRemovesAll() throws Exception {
        openBook("Мост старого маяка", 3);
        device.current().findViewById(R.id.buttonDownloadAll).performClick();
        waitUntil(device, "every track", () -> prefs.getString("Book_downloads_title", "").split(",").length == 3);
        // A restart keeps what was downloaded.
        DownloadTracker restarted = new DownloadTracker(app, app.buildDataSourceFactory(),
                new File(app.getDownloadDirectory(), "tracked_actions"));
        assertTrue(restarted.isDownloaded(Uri.parse(TRACK1)));

        NavigationView nav = device.current().findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.all_download, 0);
        // The downloads screen must list all three downloaded tracks before any row is touched.
        waitUntil(device, "the downloads", () -> shown(device) instanceof listdownload
                && ((RecyclerView) device.current().findViewById(R.id.listdownload)).getChildCount() == 3);
        View remove = row(R.id.listdownload, 0).findViewById(R.id.download_button);
        remove.performClick();
        // A second tap on the row being removed changes nothing more.
        remove.performClick();
        // The count is checked again after a further second, so a late second removal from the
        // extra tap would show up as 1.
        waitUntil(device, "one removed", () -> prefs.getString("Book_downloads_title", "").split(",").length == 2);
        device.waitFor(Duration.ofSeconds(1));
        assertEquals(2, prefs.getString("Book_downloads_title", "").split(",").length);
        assertEquals(2, ((RecyclerView) device.current().findViewById(R.id.listdownload)).getAdapter().getItemCount());
        ((TextView) row(R.id.listdownload, 0).findViewById(R.id.sample_title)).performClick();
        waitUntil(device, "the book", () -> shown(device) instanceof AudioPlayerTestNew);
        assertEquals("Мост старого маяка", device.current().getTitle().toString());
        device.current().onBackPressed();
        waitUntil(device, "the downloads", () -> shown(device) instanceof listdownload
                && device.current().findViewById(R.id.buttonRemoveAll2).getVisibility() == View.VISIBLE);
        // The screen's own remove-all button must clear the stored addresses and the tracker's
        // record of the first track.
        device.current().findViewById(R.id.buttonRemoveAll2).performClick();
        waitUntil(device, "nothing downloaded", () -> prefs.getString("Book_downloads_url", "x").isEmpty()
                && !app.getDownloadTracker().isDownloaded(Uri.parse(TRACK1)));
    }

    @Test
    public void downloadsScreenShownAgainOpensWhatWasDownloadedMeanwhile() throws Exception {
        device = AppTestSupport.startApp();
        AppTestSupport.openBook(device, "Мост старого маяка", 3);
        // The reading preference appears once the book is stored locally, which lets it show in
        // the read list later.
        waitUntil(device, "the book in Realm", () -> prefs.contains("book125_reading"));
        NavigationView nav = device.current().findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.all_download, 0);
        // The downloads screen is opened while still empty, so the later check shows it reloading
        // when it is shown again.
        waitUntil(device, "the empty downloads", () -> shown(device) instanceof listdownload);
        nav.getMenu().performIdentifierAction(R.id.read_book, 0);
        waitUntil(device, "the read list", () -> device.current().findViewById(R.id.list_book_read) != null
                && ((RecyclerView) device.current().findViewById(R.id.list_book_read)).getChildCount() == 1);
        // The book is reopened from the read list, and the spinner must list its 3 tracks before
        // the panel is used.
        row(R.id.list_book_read, 0).performClick();
        waitUntil(device, "the tracks", () -> shown(device) instanceof AudioPlayerTestNew
                && ((android.widget.Spinner) device.current().findViewById(R.id.spinnerPlaylist)).getCount() == 3);
        device.current().findViewById(R.id.imageButtonDownload).performClick();
        device.waitFor(Duration.ofMillis(300));
        row(R.id.listBookDownload, 0).findViewById(R.id.download_button).performClick();
        waitUntil(device, "the first track", () -> prefs.getString("Book_downloads_url", "").equals(TRACK1 + ","));
        // Two backs leave the player and return to the downloads screen, which must now show the
        // one track downloaded meanwhile.
        device.current().onBackPressed();
        device.waitFor(Duration.ofMillis(500));
        device.current().onBackPressed();
        waitUntil(device, "the downloads", () -> shown(device) instanceof listdownload
                && ((RecyclerView) device.current().findViewById(R.id.listdownload)).getChildCount() == 1);
        ((TextView) row(R.id.listdownload, 0).findViewById(R.id.sample_title)).performClick();
        waitUntil(device, "the book", () -> shown(device) instanceof AudioPlayerTestNew);
    }

    @Test
    public void downloadedTrackPlaysWithTheSiteStopped() throws Exception {
        openBook("Мост старого маяка", 3);
        row(R.id.listBookDownload, 0).findViewById(R.id.download_button).performClick();
        waitUntil(device, "the first track", () -> prefs.getString("Book_downloads_url", "").equals(TRACK1 + ","));
        // The panel is closed with its cancel button so the play control can be reached.
        device.current().findViewById(R.id.buttonDownloadCancel).performClick();
        // With the site stopped, a 20000 ms duration and the playing state can come only from the
        // downloaded copy.
        SiteServer.stop();
        try {
            device.current().findViewById(R.id.audio_player_play_pause).performClick();
            waitUntil(device, "playing from the cache", () -> app.getPlaylistManager().getCurrentProgress() != null
                    && app.getPlaylistManager().getCurrentProgress().getDuration() == 20000
                    && app.getPlaylistManager().getCurrentPlaybackState() == PlaybackState.PLAYING);
        } finally {
            // The site is restarted even if the wait fails, so tests that run later still find it
            // up.
            AppTestSupport.startSite();
        }
    }
}
