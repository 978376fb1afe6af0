/*
 * An immutable record of one item change. ListPlaylistManager keeps the latest one so that
 * listeners registering later can read what became current.
 */
package com.calvinix.app.playlistcore.data;

import com.calvinix.app.playlistcore.api.PlaylistItem;

/**
 * The item that became current, and whether items follow and precede it.
 */
public class PlaylistItemChange<I extends PlaylistItem> {
    /**
     * May be null, as PlaylistListener allows a null current item.
     */
    private final I currentItem;
    private final boolean hasNext;
    private final boolean hasPrevious;

    public PlaylistItemChange(I currentItem, boolean hasNext, boolean hasPrevious) {
        this.currentItem = currentItem;
        this.hasNext = hasNext;
        this.hasPrevious = hasPrevious;
    }

    public I getCurrentItem() {
        return currentItem;
    }

    public boolean getHasNext() {
        return hasNext;
    }

    public boolean getHasPrevious() {
        return hasPrevious;
    }
}
