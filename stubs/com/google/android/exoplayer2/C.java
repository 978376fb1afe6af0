package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9's constants (no 2.9 release is served here): the content types the
 * download helpers are chosen by, and the unset time.
 */
public final class C {
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
