package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.9's cache data source factory: a Uri that is in the cache is read from
 * it through the cache-read factory, anything else from upstream. Nothing is written to the cache
 * here (the app passes no sink). With FLAG_IGNORE_CACHE_ON_ERROR a failed cache read goes upstream.
 */
public final class CacheDataSourceFactory implements DataSource.Factory {
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 2;

    private final Cache cache;
    private final DataSource.Factory upstreamFactory;
    private final DataSource.Factory cacheReadDataSourceFactory;
    private final int flags;

    /** The sink and event listener arguments are not used: this cache is only read. */
    public CacheDataSourceFactory(Cache cache, DataSource.Factory upstreamFactory, DataSource.Factory cacheReadDataSourceFactory,
                                  Object cacheWriteDataSinkFactory, int flags, Object eventListener) {
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
        this.cacheReadDataSourceFactory = cacheReadDataSourceFactory;
        this.flags = flags;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            File cached = cache.getCachedFile(uri.toString());
            if (cached != null) {
                try {
                    return cacheReadDataSourceFactory.createDataSource().open(Uri.fromFile(cached));
                } catch (IOException e) {
                    if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
                        throw e;
                    }
                }
            }
            return upstreamFactory.createDataSource().open(uri);
        };
    }
}
