package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's playback parameters: the speed the position advances at, and pitch.
 */
public final class PlaybackParameters {
    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        if (speed <= 0 || pitch <= 0) {
            throw new IllegalArgumentException("speed and pitch must be positive");
        }
        this.speed = speed;
        this.pitch = pitch;
    }
}
