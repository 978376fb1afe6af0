/*
 * Plays audio MediaItems with an ExoPlayer SimpleExoPlayer through the MediaPlayerApi interface.
 * The class registers itself as the player's AnalyticsListener, so player events come back into
 * it: the new audio session triggers the equalizer and bass settings from preferences, buffering
 * and seek events go to the MediaStatusListener, and errors go to Crashlytics and the listener. It
 * also offers a sleep timer that pauses playback and a playback speed setting. release frees the
 * timer, the effects and the player, and this instance is not usable after it.
 */
package com.calvinix.app.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.calvinix.app.MainApp;
import com.calvinix.app.data.MediaItem;
import com.calvinix.app.playlistcore.api.MediaPlayerApi;
import com.calvinix.app.playlistcore.listener.MediaStatusListener;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class AudioApi
        implements MediaPlayerApi<MediaItem>, AnalyticsListener {
    private DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer audioPlayer;
    private MediaStatusListener<MediaItem> mediaStatusListener;
    private Application application;
    private CountDownTimer countDownTimer = null;
    private SharedPreferences sharedPreferences;
    private Equalizer equalizer = null;
    private BassBoost bassBoost = null;
    /**
     * Set by playItem before preparing, so onPlayerError can attach the URL of the failing item to
     * its crash report.
     */
    private String lastMediaUrl = "";
    /**
     * Read only in the constructor. It decides whether onAudioSessionId applies the stored
     * effects.
     */
    private boolean effectsEnabled = false;

    public AudioApi(@NonNull Context context,
                    @NonNull Application application) {
        this.application = application;
        this.sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(context);

        // Effects are on only when saveeq is true and eqanother is not true. For example,
        // saveeq=true with eqanother=true leaves them off, and a missing saveeq also leaves them
        // off.
        if (sharedPreferences!=null&&sharedPreferences.contains("saveeq")){
            effectsEnabled=sharedPreferences.getBoolean("saveeq", false);
            if (sharedPreferences.contains("eqanother") && sharedPreferences.getBoolean("eqanother", false))
                effectsEnabled=false;
        }

        this.mediaDataSourceFactory = buildDataSourceFactory();
        audioPlayer = ExoPlayerFactory.newSimpleInstance(context);
        // The listener is registered after the player is built, so onAudioSessionId and the other
        // callbacks below report this player.
        audioPlayer.addAnalyticsListener(this);
    }

    /**
     * Casts the Application to MainApp, so the constructor must be given the app's own MainApp
     * instance.
     */
    private DataSource.Factory buildDataSourceFactory() {
        return ((MainApp) application).buildDataSourceFactory();
    }

    private MediaSource buildMediaSource(Uri uri) {
        return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
    }

    /**
     * Effects attach to the given session with priority 1000. position_present 0 means custom
     * bands from seek_<band>; any other value is used as a preset index. Band values are stored as
     * offsets from the device minimum. With a range of -1500..1500 mB, a stored 1500 or an unset
     * band gives 0 mB. The effects are kept in fields, so they stay attached until the next session
     * or release.
     */
    private void changeEq(int audioSessionId) {
        if (sharedPreferences != null) {
            try {
                // The old equalizer is released before one is made for the new session, so only
                // one is held at a time.
                if (equalizer != null) equalizer.release();
                equalizer = new Equalizer(1000, audioSessionId);
                try {
                    equalizer.setEnabled(true);
                } catch (Exception ignored) {
                }
                int presetPosition = sharedPreferences.getInt("position_present", 0);
                if (presetPosition == 0) {
                    for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                        int storedLevel = sharedPreferences.getInt("seek_" + band, 1500);
                        try {
                            short minimum = equalizer.getBandLevelRange()[0];
                            if (storedLevel != 1500)
                                equalizer.setBandLevel(band, (short) (storedLevel + minimum));
                            else
                                equalizer.setBandLevel(band, (short) (storedLevel + minimum));
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    equalizer.usePreset((short) presetPosition);
                }
            } catch (Exception ignored) {
            }
            try {
                int bassStrength = sharedPreferences.getInt("bass_eq", 0);
                // A stored strength of 0 leaves bassBoost untouched, so an effect from an earlier
                // session stays as it was.
                if (bassStrength != 0) {
                    try {
                        if (bassBoost != null) bassBoost.release();
                        bassBoost = new BassBoost(1000, audioSessionId);
                    } catch (Exception ignored) {
                    }
                    if (bassBoost != null && bassBoost.getStrengthSupported()) {
                        try {
                            bassBoost.setStrength((short) bassStrength);
                        } catch (Exception ignored) {
                        }
                        // Negative stored strengths are still passed to setStrength, but the
                        // effect is then disabled.
                        bassBoost.setEnabled(bassStrength > 0);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Safe to call when no timer exists. Clearing the field lets changeTimer start a new one.
     */
    public void cancelTimer() {
        if (countDownTimer != null) {
            try {
                countDownTimer.cancel();
            } catch (Exception ignored) {
            }
            countDownTimer = null;
        }
    }

    /**
     * Sleep timer: pauses after time ms if playing. The call is ignored while a timer exists, so
     * call cancelTimer first to replace it. The 10 s tick does nothing.
     */
    public void changeTimer(Long time) {
        if (countDownTimer == null) {
            try {
                countDownTimer = new CountDownTimer(time, 10000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (AudioApi.this.isPlaying()) {
                            AudioApi.this.pause();
                        }

                    }
                }.start();
            } catch (Exception e) {
                // If creating the timer fails, the field stays null and a later call can try
                // again.
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Speed changes only while playWhenReady is true, and the listener hears about it only then.
     * Pitch stays at 1f, so at 1.5 audio plays 1.5 times as fast without a pitch change.
     */
    public void changeSpeed(float speed) {
        if (audioPlayer.getPlayWhenReady()) {
            try {
                PlaybackParameters playbackParameters = new PlaybackParameters(speed, 1f);
                audioPlayer.setPlaybackParameters(playbackParameters);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            if (mediaStatusListener != null) {
                mediaStatusListener.changeSpeed(speed);
            }
        }
    }

    public int getAudioSessionId() {
        return audioPlayer.getAudioSessionId();
    }

    @Override
    public int getBufferedPercent() {
        return audioPlayer.getBufferedPercentage();
    }

    @Override
    public long getCurrentPosition() {
        return audioPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return audioPlayer.getDuration();
    }

    @Override
    public boolean getHandlesOwnAudioFocus() {
        return false;
    }

    @Override
    public boolean handlesItem(@NotNull MediaItem item) {
        // 1 is the audio media type
        return item.getMediaType() == 1;
    }

    @Override
    public boolean isPlaying() {
        // Reports playWhenReady, so it is also true while the player is buffering or waiting for
        // media.
        return audioPlayer.getPlayWhenReady();
    }

    @Override
    public void onAudioSessionId(EventTime eventTime, int audioSessionId) {
        // Called each time the player reports a new audio session id. Effects are re-attached to
        // that session only when enabled at construction.
        if (effectsEnabled)
            try {
                changeEq(audioSessionId);
            } catch (Exception ignored) {
            }
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
        Crashlytics.logException(error);
    }

    @Override
    public void onLoadError(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        try{
            // The request path is attached to the report before the load error is logged.
            Crashlytics.setString("URL",loadEventInfo.uri.getPath());
        }catch (Exception ignored){}
        Crashlytics.logException(error);
    }

    @Override
    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
        try{
            Crashlytics.setString("URL",lastMediaUrl);
        }catch (Exception ignored){}
        Crashlytics.logException(error);
        if (mediaStatusListener != null) {
            mediaStatusListener.onError(this);
        }
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
        // Only the buffering state is forwarded, with the current buffered percentage.
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_BUFFERING:
                if (mediaStatusListener != null) {
                    mediaStatusListener.onBufferingUpdate(this, getBufferedPercent());
                }
                break;
            case ExoPlayer.STATE_READY:
                break;
            case ExoPlayer.STATE_ENDED:
                break;
        }
    }

    @Override
    public void onSeekProcessed(EventTime eventTime) {
        if (mediaStatusListener != null) {
            mediaStatusListener.onSeekComplete(this);
        }
    }

    @Override
    public void pause() {
        audioPlayer.setPlayWhenReady(false);
    }

    @Override
    public void play() {
        audioPlayer.setPlayWhenReady(true);
    }

    @Override
    public void playItem(@NotNull MediaItem item) {
        try {
            lastMediaUrl=item.getMediaUrl();
        }catch (Exception ignored){}
        try {
            // Downloaded items play from their local URI, others from the remote URL. prepare
            // resets position and state so that no earlier item carries over.
            String url = item.getDownloaded() ? item.getDownloadedMediaUri() : item.getMediaUrl();
            MediaSource mediaSource = buildMediaSource(Uri.parse(url));
            audioPlayer.prepare(mediaSource, true, true);
            if (mediaStatusListener != null) {
                // onPrepared is sent right after prepare is called, before the player reaches the
                // ready state, and play follows at once.
                mediaStatusListener.onPrepared(this);
            }
            play();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void release() {
        // Cancels the timer first, so it can't call pause on a released player.
        cancelTimer();
        if (equalizer != null) equalizer.release();
        if (bassBoost != null) bassBoost.release();
        audioPlayer.release();
    }

    @Override
    public void reset() {
        // stop(true) also clears the prepared media, unlike stop() below.
        audioPlayer.stop(true);
    }

    @Override
    public void seekTo(@IntRange(from = 0L) long time) {
        // Seeks only while isPlaying is true. The position is narrowed to int milliseconds, which
        // holds values up to about 24.8 days.
        if (isPlaying()) {
            audioPlayer.seekTo((int) time);
        }
    }

    @Override
    public void setMediaStatusListener(@NonNull MediaStatusListener<MediaItem> mediaStatusListener) {
        this.mediaStatusListener = mediaStatusListener;
    }

    @Override
    public void setVolume(@FloatRange(from = 0f, to = 1f)  float audioFocusGain, @FloatRange(from = 0f, to = 1f)  float ducking) {
        // The ducking value is halved and added to the focus gain. For example, gain 1 with
        // ducking 0.2 gives 1.1, and gain 0 with ducking 0.2 gives 0.1.
        float volume = audioFocusGain + (ducking / 2);
        audioPlayer.setVolume(volume);
    }

    @Override
    public void stop() {
        // Stopping also drops any pending sleep timer.
        cancelTimer();
        audioPlayer.stop();
    }

}
