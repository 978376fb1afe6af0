package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.9's analytics listener: the player stand-in's events, all on the main
 * thread, with default methods so a listener overrides only what it needs.
 */
public interface AnalyticsListener {

    /** When an event happened, on the elapsed-realtime clock. */
    final class EventTime {
        public final long realtimeMs;

        public EventTime(long realtimeMs) {
            this.realtimeMs = realtimeMs;
        }
    }

    default void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
    }

    default void onSeekProcessed(EventTime eventTime) {
    }

    default void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
    }

    default void onAudioSessionId(EventTime eventTime, int audioSessionId) {
    }

    default void onLoadError(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo,
                             MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    }

    default void onDrmSessionManagerError(EventTime eventTime, Exception error) {
    }
}
