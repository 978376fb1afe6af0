package com.google.android.exoplayer2.scheduler;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.9's JobScheduler-based scheduler. The download service stand-in keeps
 * running while it has work and never defers it to a job, so nothing is scheduled.
 */
public final class PlatformScheduler {
    public PlatformScheduler(Context context, int jobId) {
    }
}
