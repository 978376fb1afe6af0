package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.FileInputStream;

/**
 * Stand-in for ExoPlayer 2.9's default data source factory: file and content Uris are read here,
 * everything else through the base factory.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            String scheme = uri.getScheme();
            if (scheme == null || scheme.equals("file")) {
                return new FileInputStream(uri.getPath());
            }
            if (scheme.equals("content")) {
                return context.getContentResolver().openInputStream(uri);
            }
            return baseDataSourceFactory.createDataSource().open(uri);
        };
    }
}
