package com.google.android.exoplayer2.offline;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;

/**
 * Stand-in for ExoPlayer 2.9's downloader helper: the cache downloads go into and the factory they
 * are fetched through.
 */
public final class DownloaderConstructorHelper {
    final Cache cache;
    final DataSource.Factory upstreamFactory;

    public DownloaderConstructorHelper(Cache cache, DataSource.Factory upstreamFactory) {
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
    }
}
