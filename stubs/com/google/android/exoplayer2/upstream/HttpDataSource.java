package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.9's HTTP data source type.
 */
public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
    }
}
