package com.calvinix.app.playlistcore.api;

/**
 * One entry of a playlist: a track of a book.
 */
public interface PlaylistItem {
    long getId();

    String getArtworkUrl();

    String getThumbnailUrl();

    String getTitle();

    String getAlbum();

    String getMediaUrl();

    String getArtist();

    boolean getDownloaded();

    String getDownloadedMediaUri();

    int getMediaType();
}
