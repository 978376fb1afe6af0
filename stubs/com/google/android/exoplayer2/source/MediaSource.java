package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer 2.9's media source: one piece of media the player opens.
 */
public interface MediaSource {
    Uri getUri();

    InputStream open() throws IOException;
}
