/*
 * Keeps the items and current index, the registered players and two copy-on-write listener lists.
 * Each user request goes straight to the handler when one is set; otherwise it starts
 * mediaServiceClass with a matching ACTION_ intent and extras. The handler reports back through
 * the three on- methods, which store the value before notifying, so the getters hold the latest
 * item change, state and progress.
 */
package com.calvinix.app.playlistcore.manager;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.calvinix.app.playlistcore.api.MediaPlayerApi;
import com.calvinix.app.playlistcore.api.PlaylistItem;
import com.calvinix.app.playlistcore.components.playlisthandler.PlaylistHandler;
import com.calvinix.app.playlistcore.data.MediaProgress;
import com.calvinix.app.playlistcore.data.PlaybackState;
import com.calvinix.app.playlistcore.data.PlaylistItemChange;
import com.calvinix.app.playlistcore.listener.PlaylistListener;
import com.calvinix.app.playlistcore.listener.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app-wide playlist: its items and current index, the players, and the listeners. What the user
 * asks for goes to the running playlist service's handler, or starts the service with it, so the
 * requests keep their order. The last item change, state and progress are kept for listeners that
 * register later.
 */
public class ListPlaylistManager<I extends PlaylistItem> {
    private final Application application;
    private final Class<? extends Service> mediaServiceClass;
    /**
     * Returned as the live list, so callers add or remove players on it directly.
     */
    private final List<MediaPlayerApi<I>> mediaPlayers = new ArrayList<>();
    /**
     * Copy-on-write lets a listener register or unregister itself during a notification loop
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<PlaylistListener<I>> playlistListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    /**
     * Null until setParameters runs; the count and current-item methods treat null as an empty
     * playlist.
     */
    private List<I> items;
    private int currentPosition;
    /**
     * -1 means no id has been set.
     */
    private long id = -1;
    /**
     * Null while no handler is attached, so each invoke method falls back to starting the service
     * with an intent.
     */
    private PlaylistHandler<I> playlistHandler;
    private PlaylistItemChange<I> currentItemChange;
    /**
     * STOPPED until the handler first reports a state.
     */
    private PlaybackState currentPlaybackState = PlaybackState.STOPPED;
    /**
     * Null until the handler first reports progress.
     */
    private MediaProgress currentProgress;

    public ListPlaylistManager(Application application, Class<? extends Service> mediaServiceClass) {
        this.application = application;
        this.mediaServiceClass = mediaServiceClass;
    }

    public List<MediaPlayerApi<I>> getMediaPlayers() {
        return mediaPlayers;
    }

    /** Replaces the items and selects an index; playback is left as it is. */
    public void setParameters(List<I> items, int startIndex) {
        this.items = items;
        setCurrentPosition(startIndex);
    }

    public void setCurrentPosition(int position) {
        // Clamped into range. With 5 items, 7 becomes 4 and -2 becomes 0; a null or empty list
        // always gives 0.
        currentPosition = items == null || items.isEmpty() ? 0 : Math.max(0, Math.min(position, items.size() - 1));
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public I getCurrentItem() {
        // With no items, position 0 fails the check and null is returned.
        return currentPosition < getItemCount() ? items.get(currentPosition) : null;
    }

    public boolean isNextAvailable() {
        return currentPosition + 1 < getItemCount();
    }

    public boolean isPreviousAvailable() {
        // With 3 items, positions 1 and 2 have a previous item and position 0 does not.
        return currentPosition > 0 && getItemCount() > 0;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public PlaylistHandler<I> getPlaylistHandler() {
        return playlistHandler;
    }

    public void setPlaylistHandler(PlaylistHandler<I> playlistHandler) {
        this.playlistHandler = playlistHandler;
    }

    /** Plays the current item from the given position, even when it is already playing. */
    public void play(long seekPositionMs, boolean startPaused) {
        if (playlistHandler != null) {
            playlistHandler.startItemPlayback(seekPositionMs, startPaused);
        } else {
            // The extras carry the start position and the paused flag, so the handler can restart
            // from the same point once it receives the intent.
            startService(new Intent(PlaylistHandler.ACTION_START_PLAYBACK)
                    .putExtra(PlaylistHandler.EXTRA_POSITION, seekPositionMs)
                    .putExtra(PlaylistHandler.EXTRA_START_PAUSED, startPaused));
        }
    }

    public void invokePausePlay() {
        if (playlistHandler != null) {
            playlistHandler.togglePlayPause();
        } else {
            startService(new Intent(PlaylistHandler.ACTION_PLAY_PAUSE));
        }
    }

    public void invokeNext() {
        if (playlistHandler != null) {
            playlistHandler.next();
        } else {
            startService(new Intent(PlaylistHandler.ACTION_NEXT));
        }
    }

    public void invokePrevious() {
        if (playlistHandler != null) {
            playlistHandler.previous();
        } else {
            startService(new Intent(PlaylistHandler.ACTION_PREVIOUS));
        }
    }

    public void invokeSeekEnded(long seekPositionMs) {
        if (playlistHandler != null) {
            playlistHandler.seek(seekPositionMs);
        } else {
            startService(new Intent(PlaylistHandler.ACTION_SEEK_ENDED).putExtra(PlaylistHandler.EXTRA_POSITION, seekPositionMs));
        }
    }

    private void startService(Intent intent) {
        // setClass turns the bare action intent into an explicit one aimed at the configured
        // service, started through the application context.
        application.startService(intent.setClass(application, mediaServiceClass));
    }

    public void registerPlaylistListener(PlaylistListener<I> listener) {
        // addIfAbsent keeps a listener registered twice from being called twice.
        playlistListeners.addIfAbsent(listener);
    }

    public void unRegisterPlaylistListener(PlaylistListener<I> listener) {
        playlistListeners.remove(listener);
    }

    public void registerProgressListener(ProgressListener listener) {
        progressListeners.addIfAbsent(listener);
    }

    public void unRegisterProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public PlaylistItemChange<I> getCurrentItemChange() {
        return currentItemChange;
    }

    public PlaybackState getCurrentPlaybackState() {
        return currentPlaybackState;
    }

    public MediaProgress getCurrentProgress() {
        return currentProgress;
    }

    /** Called by the handler: keeps the change and tells every playlist listener. */
    public void onPlaylistItemChanged(I currentItem, boolean hasNext, boolean hasPrevious) {
        // Stored before notifying, so a listener that calls getCurrentItemChange during the
        // callback already sees the new change.
        currentItemChange = new PlaylistItemChange<>(currentItem, hasNext, hasPrevious);
        for (PlaylistListener<I> listener : playlistListeners) {
            listener.onPlaylistItemChanged(currentItem, hasNext, hasPrevious);
        }
    }

    /** Called by the handler: keeps the state and tells every playlist listener. */
    public void onPlaybackStateChanged(PlaybackState state) {
        // Stored first so getCurrentPlaybackState matches what listeners are being told.
        currentPlaybackState = state;
        for (PlaylistListener<I> listener : playlistListeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    /** Called by the handler: keeps the progress and tells every progress listener. */
    public void onProgressUpdated(MediaProgress progress) {
        // Stored first so a progress listener registering later can read the latest value through
        // getCurrentProgress.
        currentProgress = progress;
        for (ProgressListener listener : progressListeners) {
            listener.onProgressUpdated(progress);
        }
    }
}
