package com.calvinix.app.playlistcore.components.image;

import android.graphics.Bitmap;

import com.calvinix.app.playlistcore.api.PlaylistItem;

/**
 * The icons and images of the media notification and session.
 */
public interface ImageProvider<I extends PlaylistItem> {
    int getNotificationIconRes();

    Bitmap getLargeNotificationImage();

    int getRemoteViewIconRes();

    Bitmap getRemoteViewArtwork();

    /** Starts loading the images of the item that became current. */
    void updateImages(I item);
}
