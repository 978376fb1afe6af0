package com.google.android.exoplayer2.upstream.cache;

/**
 * Stand-in for ExoPlayer 2.9's cache evictor type.
 */
public interface CacheEvictor {
}
