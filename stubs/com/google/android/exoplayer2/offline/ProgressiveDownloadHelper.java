package com.google.android.exoplayer2.offline;

import android.net.Uri;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2.9's helper for progressive media: one file at one Uri.
 */
public final class ProgressiveDownloadHelper extends DownloadHelper {
    private final Uri uri;

    public ProgressiveDownloadHelper(Uri uri) {
        this.uri = uri;
    }

    @Override
    public DownloadAction getDownloadAction(byte[] data, List<TrackKey> trackKeys) {
        return new DownloadAction(DownloadAction.TYPE_PROGRESSIVE, uri, false, data);
    }

    @Override
    public DownloadAction getRemoveAction(byte[] data) {
        return new DownloadAction(DownloadAction.TYPE_PROGRESSIVE, uri, true, data);
    }
}
