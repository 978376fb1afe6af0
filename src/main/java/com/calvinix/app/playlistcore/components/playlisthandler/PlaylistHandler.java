package com.calvinix.app.playlistcore.components.playlisthandler;

import android.app.Service;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import com.calvinix.app.playlistcore.api.PlaylistItem;

/**
 * Plays the playlist manager's items for the playlist service: the manager hands it what the user
 * asks for, and it reports item changes, states and progress back through the manager.
 */
public abstract class PlaylistHandler<I extends PlaylistItem> {
    public static final String ACTION_START_PLAYBACK = "com.calvinix.app.playlistcore.START_PLAYBACK";
    public static final String ACTION_PLAY_PAUSE = "com.calvinix.app.playlistcore.PLAY_PAUSE";
    public static final String ACTION_NEXT = "com.calvinix.app.playlistcore.NEXT";
    public static final String ACTION_PREVIOUS = "com.calvinix.app.playlistcore.PREVIOUS";
    public static final String ACTION_SEEK_ENDED = "com.calvinix.app.playlistcore.SEEK_ENDED";
    public static final String ACTION_STOP = "com.calvinix.app.playlistcore.STOP";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_START_PAUSED = "start_paused";

    /** Called by the service as it is created. */
    public abstract void setup(Service service);

    /** Called by the service as it is destroyed; the players may already be released. */
    public abstract void tearDown();

    public abstract MediaSessionCompat.Token getSessionToken();

    /** Handles one of the ACTION_ intents the service was started with. */
    public abstract void onStartCommand(Intent intent);

    /** Plays the manager's current item from the given position. */
    public abstract void startItemPlayback(long positionMs, boolean startPaused);

    public abstract void togglePlayPause();

    public abstract void play();

    public abstract void pause(boolean transientPause);

    public abstract void stop();

    public abstract void next();

    public abstract void previous();

    public abstract void seek(long positionMs);

    /** Posts the media notification and the session's state again. */
    public abstract void updateMediaControls();
}
