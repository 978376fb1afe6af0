package com.calvinix.app.playlistcore.data;

/**
 * The states playback goes through.
 */
public enum PlaybackState {
    RETRIEVING, PREPARING, SEEKING, PLAYING, PAUSED, STOPPED, ERROR
}
