package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's player interface: its playback states.
 */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
}
