package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.9's SimpleExoPlayer. Sound output is a device, so nothing is played
 * aloud, but the player follows its media: prepare opens the source off the main thread and reads
 * the duration from its PCM WAV header (BUFFERING, then READY), the position advances with the
 * Android clock while play-when-ready is set, scaled by the speed, and the track ends at its
 * duration (ENDED, position = duration). Media that cannot be opened or read is reported through
 * onPlayerError. Every event reaches the analytics listeners on the main thread; after release()
 * every call does nothing.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<AnalyticsListener> listeners = new CopyOnWriteArrayList<>();
    private final Context context;
    private final Runnable endCheck = this::checkEnded;

    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long basePositionMs;
    private long baseRealtimeMs;
    private long durationMs = C.TIME_UNSET;
    private long pendingSeekMs = -1;
    private float speed = 1f;
    private float volume = 1f;
    private int audioSessionId;
    private int generation;
    private boolean released;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        listeners.add(listener);
    }

    private AnalyticsListener.EventTime now() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime());
    }

    private boolean advancing() {
        return playWhenReady && state == STATE_READY;
    }

    /** Fixes the position reached so far as the new starting point of the clock. */
    private void rebase() {
        basePositionMs = getCurrentPosition();
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        state = newState;
        for (AnalyticsListener listener : listeners) {
            listener.onPlayerStateChanged(now(), playWhenReady, state);
        }
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (advancing() && durationMs > 0) {
            long remaining = (long) Math.ceil((durationMs - getCurrentPosition()) / speed);
            handler.postDelayed(endCheck, Math.max(0, remaining));
        }
    }

    private void checkEnded() {
        if (advancing() && durationMs > 0 && getCurrentPosition() >= durationMs) {
            basePositionMs = durationMs;
            baseRealtimeMs = SystemClock.elapsedRealtime();
            setState(STATE_ENDED);
        } else {
            scheduleEnd();
        }
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (released) {
            return;
        }
        final int load = ++generation;
        if (resetPosition) {
            basePositionMs = 0;
        }
        baseRealtimeMs = SystemClock.elapsedRealtime();
        durationMs = C.TIME_UNSET;
        pendingSeekMs = -1;
        if (audioSessionId == 0) {
            audioSessionId = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
            for (AnalyticsListener listener : listeners) {
                listener.onAudioSessionId(now(), audioSessionId);
            }
        }
        setState(STATE_BUFFERING);
        new Thread(() -> {
            try (InputStream in = mediaSource.open()) {
                final long duration = readWavDuration(in);
                handler.post(() -> onLoaded(load, duration));
            } catch (final IOException | RuntimeException e) {
                handler.post(() -> onLoadFailed(load, e));
            }
        }, "SimpleExoPlayer").start();
    }

    /** The length of PCM WAV data: the data chunk's size over the format's bytes per second. */
    static long readWavDuration(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] id = new byte[4];
        in.readFully(id);
        // Only PCM WAV is understood in this stub. ExoPlayer 2.9 also reads containers such as MP3
        // and MP4, which fail here and are reported through onPlayerError.
        if (!new String(id, "US-ASCII").equals("RIFF")) {
            throw new IOException("Unrecognized media format");
        }
        in.readInt();
        in.readFully(id);
        if (!new String(id, "US-ASCII").equals("WAVE")) {
            throw new IOException("Unrecognized media format");
        }
        long byteRate = 0;
        while (true) {
            in.readFully(id);
            String chunk = new String(id, "US-ASCII");
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            if (chunk.equals("fmt ")) {
                in.readShort();
                in.readShort();
                in.readInt();
                byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                in.skipBytes((int) size - 12);
            } else if (chunk.equals("data")) {
                if (byteRate == 0) {
                    throw new IOException("WAV data before its format");
                }
                return size * 1000 / byteRate;
            } else {
                in.skipBytes((int) size);
            }
        }
    }

    private void onLoaded(int load, long duration) {
        if (released || load != generation || state != STATE_BUFFERING) {
            return;
        }
        durationMs = duration;
        baseRealtimeMs = SystemClock.elapsedRealtime();
        basePositionMs = Math.min(basePositionMs, durationMs);
        setState(STATE_READY);
        if (pendingSeekMs >= 0) {
            long seek = pendingSeekMs;
            pendingSeekMs = -1;
            seekTo(seek);
        }
    }

    private void onLoadFailed(int load, Exception error) {
        if (released || load != generation) {
            return;
        }
        setState(STATE_IDLE);
        ExoPlaybackException exception = new ExoPlaybackException(error);
        for (AnalyticsListener listener : listeners) {
            listener.onPlayerError(now(), exception);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        rebase();
        this.playWhenReady = playWhenReady;
        setState(state);
    }

    public void seekTo(long positionMs) {
        if (released) {
            return;
        }
        // While buffering, this stub only keeps the last seek for onLoaded, so getCurrentPosition
        // reports the old place until then. ExoPlayer reports the new position at once.
        if (state == STATE_BUFFERING) {
            pendingSeekMs = Math.max(0, positionMs);
            return;
        }
        basePositionMs = Math.max(0, durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs);
        baseRealtimeMs = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && basePositionMs < durationMs) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
        handler.post(() -> {
            if (!released) {
                for (AnalyticsListener listener : listeners) {
                    listener.onSeekProcessed(now());
                }
            }
        });
    }

    public long getCurrentPosition() {
        if (!advancing()) {
            return basePositionMs;
        }
        long position = basePositionMs + (long) ((SystemClock.elapsedRealtime() - baseRealtimeMs) * speed);
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    public long getDuration() {
        return durationMs;
    }

    public int getBufferedPercentage() {
        // Fixed at 0 or 100 in this stub, while ExoPlayer gives the share of the media actually
        // buffered.
        return state == STATE_READY || state == STATE_ENDED ? 100 : 0;
    }

    /**
     * A null argument throws here, unlike ExoPlayer 2.9, where null restores the default speed and
     * pitch.
     */
    public void setPlaybackParameters(PlaybackParameters parameters) {
        if (released) {
            return;
        }
        rebase();
        speed = parameters.speed;
        scheduleEnd();
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    public void stop() {
        stop(false);
    }

    public void stop(boolean reset) {
        if (released) {
            return;
        }
        rebase();
        generation++;
        if (reset) {
            basePositionMs = 0;
            durationMs = C.TIME_UNSET;
        }
        setState(STATE_IDLE);
    }

    public void release() {
        if (!released) {
            generation++;
            handler.removeCallbacks(endCheck);
            released = true;
            listeners.clear();
        }
    }
}
