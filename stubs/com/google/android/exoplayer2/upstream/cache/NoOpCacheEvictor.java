package com.google.android.exoplayer2.upstream.cache;

/**
 * Stand-in for ExoPlayer 2.9's evictor that never evicts.
 */
public final class NoOpCacheEvictor implements CacheEvictor {
}
