package com.google.android.exoplayer2.source.dash.offline;

import android.net.Uri;

import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.TrackKey;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2.9's DASH download helper. Only progressive media is downloaded here,
 * so its actions are refused.
 */
public final class DashDownloadHelper extends DownloadHelper {
    public DashDownloadHelper(Uri uri, DataSource.Factory manifestDataSourceFactory) {
    }

    @Override
    public DownloadAction getDownloadAction(byte[] data, List<TrackKey> trackKeys) {
        throw new UnsupportedOperationException("DASH downloads are not supported");
    }

    @Override
    public DownloadAction getRemoveAction(byte[] data) {
        throw new UnsupportedOperationException("DASH downloads are not supported");
    }
}
