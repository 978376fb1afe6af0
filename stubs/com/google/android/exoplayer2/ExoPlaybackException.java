package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's playback error: the media could not be opened or read.
 */
public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
