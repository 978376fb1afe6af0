/*
 * Wraps a Samples.Sample as a PlaylistItem by forwarding each getter to one sample field: the id
 * comes from indexplay, the title from seriatitle, the album from title and the artist from
 * deklamator. Artwork and thumbnail both return the same artwork URL. Every item reports itself as
 * not downloaded, with no local URI and media type 1.
 */
package com.calvinix.app.data;

import com.calvinix.app.playlistcore.api.PlaylistItem;

public class MediaItem implements PlaylistItem {
    private final Samples.Sample sample;

    public MediaItem(Samples.Sample sample) {
        this.sample = sample;
    }

    @Override
    public long getId() {
        return sample.getIndexplay();
    }

    @Override
    public String getArtworkUrl() {
        return sample.getArtworkUrl();
    }

    @Override
    public String getThumbnailUrl() {
        return sample.getArtworkUrl();
    }

    @Override
    public String getTitle() {
        return sample.getSeriatitle();
    }

    @Override
    public String getAlbum() {
        return sample.getTitle();
    }

    @Override
    public String getMediaUrl() {
        return sample.getMediaUrl();
    }

    @Override
    public String getArtist() {
        return sample.getDeklamator();
    }
    /**
     * These two getters are not part of PlaylistItem, so only callers holding a MediaItem can read
     * the folder and size.
     */
    public String getBookFolder() { return sample.getBookfolder(); }

    public int getSize() { return sample.getSize();}
    @Override
    public boolean getDownloaded() {
        return false;
    }

    @Override
    public String getDownloadedMediaUri() {
        return null;
    }

    @Override
    public int getMediaType() {
        return 1;
    }
}
