/*
 * A player contract: transport controls, position and buffer queries, volume, and a
 * MediaStatusListener that receives prepared, buffering, seek-complete, error and speed events.
 */
package com.calvinix.app.playlistcore.api;

import com.calvinix.app.playlistcore.listener.MediaStatusListener;

/**
 * A player the playlist handler plays items through.
 */
public interface MediaPlayerApi<I extends PlaylistItem> {
    int getBufferedPercent();

    long getCurrentPosition();

    long getDuration();

    boolean getHandlesOwnAudioFocus();

    /**
     * Tells whether this player can play the given item.
     */
    boolean handlesItem(I item);

    boolean isPlaying();

    void pause();

    void play();

    void playItem(I item);

    void release();

    void reset();

    void seekTo(long positionMs);

    void setMediaStatusListener(MediaStatusListener<I> listener);

    void setVolume(float left, float right);

    void stop();
}
