package com.calvinix.app.playlistcore.listener;

import android.support.annotation.NonNull;

import com.calvinix.app.playlistcore.data.MediaProgress;

/**
 * Hears of the current item's progress, about once a second while it plays.
 */
public interface ProgressListener {
    boolean onProgressUpdated(@NonNull MediaProgress progress);
}
