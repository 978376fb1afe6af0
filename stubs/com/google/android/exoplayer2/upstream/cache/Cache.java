package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer 2.9's cache: whole resources on disk, keyed by their Uri.
 */
public interface Cache {
    /** The file holding the resource, or null when it is not cached. */
    File getCachedFile(String key);

    /** Stores the stream whole under the key; a partial write leaves nothing behind. */
    void write(String key, InputStream data) throws IOException;

    void removeResource(String key);
}
