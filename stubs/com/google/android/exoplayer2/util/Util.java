package com.google.android.exoplayer2.util;

import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for ExoPlayer 2.9's utilities that the app calls.
 */
public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    /** The content type from the given extension, or else from the Uri's path. */
    public static int inferContentType(Uri uri, String overrideExtension) {
        // Without an extension this reads only the Uri's last path segment, where the library
        // tests the whole path.
        String name = overrideExtension != null && !overrideExtension.isEmpty()
                ? "." + overrideExtension : String.valueOf(uri.getLastPathSegment());
        name = name.toLowerCase();
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (name.endsWith(".ism") || name.endsWith(".isml") || name.endsWith(".ism/manifest")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }

    public static byte[] getUtf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromUtf8Bytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
