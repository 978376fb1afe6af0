package com.google.android.exoplayer2.upstream;

import java.io.FileInputStream;

/**
 * Stand-in for ExoPlayer 2.9's file data source factory: reads file Uris.
 */
public final class FileDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return uri -> new FileInputStream(uri.getPath());
    }
}
