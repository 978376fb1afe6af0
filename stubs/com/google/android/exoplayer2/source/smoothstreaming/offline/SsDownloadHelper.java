package com.google.android.exoplayer2.source.smoothstreaming.offline;

import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.TrackKey;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2.9's SmoothStreaming download helper. Only progressive media is downloaded here,
 * so its actions are refused.
 */
public final class SsDownloadHelper extends DownloadHelper {
    /**
     * The arguments are ignored and both getters throw. The library's helper builds
     * SmoothStreaming download and remove actions.
     */
    public SsDownloadHelper(Uri uri, DataSource.Factory manifestDataSourceFactory) {
    }

    @Override
    public DownloadAction getDownloadAction(byte[] data, List<TrackKey> trackKeys) {
        throw new UnsupportedOperationException("SmoothStreaming downloads are not supported");
    }

    @Override
    public DownloadAction getRemoveAction(byte[] data) {
        throw new UnsupportedOperationException("SmoothStreaming downloads are not supported");
    }
}
