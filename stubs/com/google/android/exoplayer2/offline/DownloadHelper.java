package com.google.android.exoplayer2.offline;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2.9's download helper: makes the download and remove actions of one piece
 * of media.
 */
public abstract class DownloadHelper {
    public abstract DownloadAction getDownloadAction(byte[] data, List<TrackKey> trackKeys);

    public abstract DownloadAction getRemoveAction(byte[] data);
}
