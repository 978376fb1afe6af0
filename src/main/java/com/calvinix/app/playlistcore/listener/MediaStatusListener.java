package com.calvinix.app.playlistcore.listener;

import com.calvinix.app.playlistcore.api.MediaPlayerApi;
import com.calvinix.app.playlistcore.api.PlaylistItem;

/**
 * What a player tells the playlist handler.
 */
public interface MediaStatusListener<I extends PlaylistItem> {
    void onPrepared(MediaPlayerApi<I> mediaPlayer);

    void onBufferingUpdate(MediaPlayerApi<I> mediaPlayer, int percent);

    void onSeekComplete(MediaPlayerApi<I> mediaPlayer);

    void onError(MediaPlayerApi<I> mediaPlayer);

    /** The playback speed was changed to the given value. */
    void changeSpeed(float speed);
}
