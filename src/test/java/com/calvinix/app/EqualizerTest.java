/*
 * Robolectric tests of the audio player's equalizer button. Both tests first call playBook, which
 * starts the app, opens the book and waits until the playlist manager reports PLAYING. One test
 * drives the in-app dialog's sliders, flat button and on/off box, and reads the results from the
 * default shared preferences. The other registers a system audio-effect panel with the "eqanother"
 * preference set, and expects the button to start that panel's activity.
 */
package com.calvinix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.support.v7.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.calvinix.app.playlistcore.data.PlaybackState;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.device.Device;

import static com.calvinix.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    /**
     * Assigned only in playBook, so it is null until a test calls that helper.
     */
    private Device device;
    private SharedPreferences prefs;
    private MainApp app;

    @BeforeClass
    public static void site() throws Exception {
        AppTestSupport.startSite();
    }

    @Before
    public void start() {
        // Fetched again before every test and ahead of playBook, so the preferences can be set or
        // read before the app is started.
        app = (MainApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void playBook() throws Exception {
        device = AppTestSupport.startApp();
        AppTestSupport.openBook(device, "Мост старого маяка", 3);
        device.current().findViewById(R.id.audio_player_play_pause).performClick();
        // The equalizer button is pressed only after this wait, so each test opens the equalizer
        // on a book the manager already reports as playing.
        waitUntil(device, "playing", () -> app.getPlaylistManager().getCurrentPlaybackState() == PlaybackState.PLAYING);
    }

    @Test
    public void dialogSetsAndSavesBandsFlatAndOnOff() throws Exception {
        playBook();
        device.current().findViewById(R.id.imageButtonEquliser).performClick();
        // Gives the dialog time to be shown before the latest dialog is looked up.
        device.waitFor(Duration.ofMillis(500));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar band = dialog.findViewById(R.id.slider_1);
        // The start and stop tracking callbacks are driven by hand around setProgress to mimic a
        // drag. The check below expects the value to be saved by the time the drag ends.
        shadowOf(band).getOnSeekBarChangeListener().onStartTrackingTouch(band);
        band.setProgress(80);
        shadowOf(band).getOnSeekBarChangeListener().onStopTrackingTouch(band);
        // Slider ids count from 1 and preference keys from 0, so slider_1 is saved as seek_0 and
        // slider_5 as seek_4.
        assertTrue(prefs.contains("seek_0"));
        assertEquals(0, prefs.getInt("position_present", -1));
        // The fifth of the five bands has its labelled slider too.
        SeekBar fifth = dialog.findViewById(R.id.slider_5);
        assertFalse(((android.widget.TextView) dialog.findViewById(R.id.slider_label_5)).getText().toString().isEmpty());
        // Only the stop callback is sent here, with no change of progress, and that alone is
        // expected to write seek_4.
        shadowOf(fifth).getOnSeekBarChangeListener().onStopTrackingTouch(fifth);
        assertTrue(prefs.contains("seek_4"));
        dialog.findViewById(R.id.flat).performClick();
        // Flat is expected to move the first band back from 80 to 50.
        assertEquals(50, band.getProgress());
        CheckBox enabled = dialog.findViewById(R.id.enabled);
        // Compares against the starting state, so the check holds whether the equalizer starts on
        // or off.
        boolean was = enabled.isChecked();
        enabled.performClick();
        assertEquals(!was, enabled.isChecked());
    }

    @Test
    public void systemPanelOpensWhenChosenAndPresent() throws Exception {
        // Committed before the app starts, so the player already sees this choice when the button
        // is pressed.
        prefs.edit().putBoolean("eqanother", true).commit();
        ResolveInfo panel = new ResolveInfo();
        panel.activityInfo = new ActivityInfo();
        panel.activityInfo.packageName = "com.android.musicfx";
        panel.activityInfo.name = "ControlPanel";
        // Robolectric's package manager resolves no activity for this action unless it is
        // registered, so this entry is what makes a panel present.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), panel);
        playBook();
        device.current().findViewById(R.id.imageButtonEquliser).performClick();
        // The click is expected to start an activity instead of showing the dialog, and the intent
        // Robolectric recorded for it is read back.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.getAction());
    }
}
