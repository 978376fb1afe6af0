package com.calvinix.app.playlistcore.data;

/**
 * Position, duration (both in ms; duration 0 while unknown) and buffered share of the current item.
 */
public class MediaProgress {
    private final long position;
    private final int bufferPercent;
    private final long duration;

    public MediaProgress(long position, int bufferPercent, long duration) {
        this.position = position;
        this.bufferPercent = Math.max(0, Math.min(100, bufferPercent));
        this.duration = duration;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public float getBufferPercentFloat() {
        return bufferPercent / 100f;
    }
}
