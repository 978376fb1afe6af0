package com.google.android.exoplayer2.offline;

/**
 * Stand-in for ExoPlayer 2.9's track key: which tracks of adaptive media to download. Progressive
 * downloads take none.
 */
public final class TrackKey {
}
