/*
 * Robolectric tests of the audio player, using one site book with three tracks. openBook starts
 * the app and opens the book, waitUntilTracks waits for its three tracks, and play starts playback
 * and waits until more than one second has played. The tests cover keeping the book for offline
 * reopening, saving the place and moving through tracks, resume with rewind, per-book speed, the
 * sleep timer, favourites, notes, and the media notification. They read the playlist manager owned
 * by the application and the default shared preferences, where values are stored under keys with
 * the book125_ prefix.
 */
package com.calvinix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvinix.app.fragment.AudioPlayerTestNew;
import com.calvinix.app.manager.PlaylistManager;
import com.calvinix.app.playlistcore.data.PlaybackState;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

import standin.device.Device;
import standin.site.SiteServer;

import static com.calvinix.app.AppTestSupport.shown;
import static com.calvinix.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** Book 125 on the site: three tracks of 20, 30 and 12 seconds. */
    private static final String BOOK = "Мост старого маяка";
    /**
     * Assigned in openBook, which every test calls before touching the screen.
     */
    private Device device;
    private SharedPreferences prefs;

    @BeforeClass
    public static void site() throws Exception {
        AppTestSupport.startSite();
    }

    @Before
    public void start() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private PlaylistManager manager() {
        // The manager belongs to the application, not to the player screen, so it survives leaving
        // and reopening the book.
        return ((MainApp) RuntimeEnvironment.getApplication()).getPlaylistManager();
    }

    private String text(int id) {
        return ((TextView) device.current().findViewById(id)).getText().toString();
    }

    /** Starts the app, finds the book with the toolbar search and opens it from its card. */
    private void openBook() throws Exception {
        device = AppTestSupport.startApp();
        AppTestSupport.openBook(device, BOOK, 3);
    }

    private void waitUntilTracks() throws Exception {
        // Waits until the player screen shows and its track spinner holds all three tracks.
        waitUntil(device, "the tracks", () -> shown(device) instanceof AudioPlayerTestNew
                && ((Spinner) device.current().findViewById(R.id.spinnerPlaylist)).getCount() == 3);
    }

    private void play() throws Exception {
        device.current().findViewById(R.id.audio_player_play_pause).performClick();
        // Requiring more than 1000 ms of progress makes sure playback has really advanced, so the
        // saved positions checked later are above zero.
        waitUntil(device, "playing", () -> manager().getCurrentPlaybackState() == PlaybackState.PLAYING
                && manager().getCurrentProgress() != null && manager().getCurrentProgress().getPosition() > 1000);
    }

    @Test
    public void bookFromSiteIsKeptAndReadFromRealmNextTime() throws Exception {
        openBook();
        // The subtitle names the first track as track 1 of 3.
        assertEquals("Глава 1 (1 из 3)", text(R.id.subtitle_text_view));
        // The book125_reading key is expected once the book has been kept, so the site can be
        // stopped after this wait.
        waitUntil(device, "the book in Realm", () -> prefs.contains("book125_reading"));
        Fragment first = shown(device);
        // With the site stopped, the book can only be reopened from what was kept. The finally
        // block restarts the site so later steps and tests can reach it again.
        SiteServer.stop();
        try {
            device.current().onBackPressed();
            device.waitFor(Duration.ofSeconds(1));
            // The screen left behind has ended its progress thread.
            Field progress = AudioPlayerTestNew.class.getDeclaredField("mExecutorService");
            progress.setAccessible(true);
            assertTrue(((ExecutorService) progress.get(first)).isShutdown());
            ((RecyclerView) device.current().findViewById(R.id.new_razdel10)).getChildAt(0).performClick();
            waitUntilTracks();
        } finally {
            AppTestSupport.startSite();
        }
        device.current().findViewById(R.id.textVopis3_new).performClick();
        device.waitFor(Duration.ofMillis(300));
        // The description dialog is opened after the site is back up and is expected to start with
        // the quoted book title.
        TextView description = ShadowDialog.getLatestDialog().findViewById(R.id.textViewopisa_new);
        assertTrue(description.getText().toString().startsWith("«" + BOOK + "»"));
    }

    @Test
    public void playbackSavesItsPlaceAndMovesOnAtTheEndOfATrack() throws Exception {
        openBook();
        play();
        device.current().findViewById(R.id.audio_player_play_pause).performClick();
        waitUntil(device, "paused", () -> manager().getCurrentPlaybackState() == PlaybackState.PAUSED);
        // Pausing is expected to save the position (over 1000 ms after play), the 20000 ms length
        // of the first track, and track index 0.
        assertTrue(prefs.getInt("book125_songPosit", 0) > 1000);
        assertEquals(20000, prefs.getInt("book125_songDur", 0));
        assertEquals(0, prefs.getInt("book125_songList", -1));
        // Playback resumes and runs past the end of the 20-second first track. The manager is then
        // expected to move on to index 1.
        device.current().findViewById(R.id.audio_player_play_pause).performClick();
        waitUntil(device, "the second track", () -> manager().getCurrentPosition() == 1
                && manager().getCurrentPlaybackState() == PlaybackState.PLAYING);
        assertEquals("Глава 2 (2 из 3)", text(R.id.subtitle_text_view));
        // Next goes to the last track, index 2. Since no track follows it, the 12-second track is
        // expected to end in STOPPED.
        device.current().findViewById(R.id.audio_player_next).performClick();
        waitUntil(device, "the last track to end", () -> manager().getCurrentPosition() == 2
                && manager().getCurrentPlaybackState() == PlaybackState.STOPPED);
    }

    @Test
    public void resumesSavedTrackWithRewind() throws Exception {
        // The saved place is track 1 at 15000 ms, with a 5-second rewind, so playback should
        // resume near 15000 − 5000 = 10000 ms.
        prefs.edit().putBoolean("playback", true).putInt("backsec", 5)
                .putInt("book125_songList", 1).putInt("book125_songPosit", 15000).putInt("book125_songDur", 30000).commit();
        openBook();
        play();
        waitUntil(device, "the resumed place", () -> manager().getCurrentProgress().getPosition() >= 10000);
        assertEquals(1, manager().getCurrentPosition());
        // The upper bound of 13000 allows up to about three seconds of playing after the resume.
        // Resuming without the rewind would already be at 15000 or more.
        assertTrue(manager().getCurrentProgress().getPosition() < 13000);
    }

    @Test
    public void speedIsKeptPerBookWhenSaving() throws Exception {
        prefs.edit().putBoolean("savespeed", true).commit();
        openBook();
        play();
        ((Spinner) device.current().findViewById(R.id.spinnerSpeed_new)).setSelection(15);
        device.waitFor(Duration.ofMillis(300));
        assertEquals(1.5f, prefs.getFloat("book125_speed", 0f), 0.001f);
        long before = manager().getCurrentProgress().getPosition();
        device.waitFor(Duration.ofSeconds(2));
        // At 1.5×, two seconds of waiting should advance about 3000 ms of audio. The 2500
        // threshold leaves a margin and still rules out normal speed.
        assertTrue(manager().getCurrentProgress().getPosition() - before >= 2500);
        device.current().onBackPressed();
        device.waitFor(Duration.ofSeconds(1));
        ((RecyclerView) device.current().findViewById(R.id.new_razdel10)).getChildAt(0).performClick();
        waitUntilTracks();
        // Reopening the book reads the speed saved for it, so the label shows 1.5.
        assertEquals("Скорость: 1.5", text(R.id.bookPlayerSpeedText_new));
    }

    @Test
    public void sleepTimerPausesAtItsEnd() throws Exception {
        openBook();
        play();
        device.current().findViewById(R.id.TimerLiner_new).performClick();
        // The first tap is expected to start a ten-minute timer.
        assertEquals("Выключение через 10:00", text(R.id.BookPlayerTimerText_new));
        manager().getAudioApi().cancelTimer();
        // The ten-minute timer is replaced by a two-second one, so the test can wait three seconds
        // for it to pause playback.
        manager().getAudioApi().changeTimer(2000L);
        device.waitFor(Duration.ofSeconds(3));
        assertFalse(manager().getAudioApi().isPlaying());
    }

    @Test
    public void favouriteTogglesFromTheFirstTap() throws Exception {
        openBook();
        View favourite = device.current().findViewById(R.id.bookPlayerForward_nower);
        // The key is added by the first tap and removed by the second, so its presence, not its
        // value, shows the state.
        favourite.performClick();
        assertTrue(prefs.contains("book125_favorite"));
        favourite.performClick();
        assertFalse(prefs.contains("book125_favorite"));
    }

    @Test
    public void notesAreAddedAtThePlaceJumpedToAndDeleted() throws Exception {
        openBook();
        play();
        device.current().findViewById(R.id.imageButtonOpneNote).performClick();
        device.waitFor(Duration.ofMillis(300));
        android.app.Dialog notes = ShadowDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.editTextnoteplaye)).setText("Глава с маяком");
        notes.findViewById(R.id.buttonnoteplaye).performClick();
        String saved = prefs.getString("book125_newnotes", "");
        // A note is saved as text, then _****_, then the position in milliseconds, then _*****_0,
        // and a newline.
        assertTrue(saved, saved.startsWith("Глава с маяком_****_") && saved.endsWith("_*****_0\n"));
        // Reads the position between the two markers, to compare against after the jump.
        long at = Long.parseLong(saved.substring(saved.indexOf("_****_") + 6, saved.indexOf("_*****_")));
        // Lets playback move past the note's position, so that jumping back can be seen.
        device.waitFor(Duration.ofSeconds(3));
        RecyclerView list = notes.findViewById(R.id.listnotesplayer);
        // The dialog's RecyclerView is measured and laid out by hand, so that it attaches the row
        // for the saved note.
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);
        list.getChildAt(0).findViewById(R.id.linernoteplayer).performClick();
        // Jumping to the note is expected to put playback back within one second of the saved
        // position.
        waitUntil(device, "the jump", () -> manager().getCurrentProgress().getPosition() < at + 1000);
        list.getChildAt(0).findViewById(R.id.imageButton3).performClick();
        // Deleting the only note leaves just the newline.
        assertEquals("\n", prefs.getString("book125_newnotes", ""));
    }

    @Test
    public void mediaNotificationWhilePlayingAndUnpluggingPauses() throws Exception {
        openBook();
        play();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The media notification is expected to be the first one posted, titled with the book and
        // carrying three actions.
        Notification media = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(BOOK, media.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, media.actions.length);
        // The system broadcast sent when audio output is about to become noisy, such as when
        // headphones are unplugged, is expected to pause playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitUntil(device, "paused", () -> manager().getCurrentPlaybackState() == PlaybackState.PAUSED);
        // The notification's own buttons: play/pause, then next.
        device.startService(shadowOf(media.actions[1].actionIntent).getSavedIntent());
        waitUntil(device, "playing again", () -> manager().getCurrentPlaybackState() == PlaybackState.PLAYING);
        // The third action is expected to move to the next track, index 1.
        device.startService(shadowOf(media.actions[2].actionIntent).getSavedIntent());
        waitUntil(device, "the next track", () -> manager().getCurrentPosition() == 1);
    }
}
