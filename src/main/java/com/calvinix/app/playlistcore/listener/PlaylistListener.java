/*
 * Callbacks that ListPlaylistManager forwards to each registered listener. The manager ignores the
 * boolean each one returns.
 */
package com.calvinix.app.playlistcore.listener;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvinix.app.playlistcore.api.PlaylistItem;
import com.calvinix.app.playlistcore.data.PlaybackState;

/**
 * Hears of the current item and the playback state.
 */
public interface PlaylistListener<I extends PlaylistItem> {
    /**
     * currentItem is null when nothing is current.
     */
    boolean onPlaylistItemChanged(@Nullable I currentItem, boolean hasNext, boolean hasPrevious);

    boolean onPlaybackStateChanged(@NonNull PlaybackState playbackState);
}
