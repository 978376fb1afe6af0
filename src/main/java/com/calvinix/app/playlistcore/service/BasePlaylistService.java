package com.calvinix.app.playlistcore.service;

import android.content.Intent;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.calvinix.app.playlistcore.api.PlaylistItem;
import com.calvinix.app.playlistcore.components.playlisthandler.PlaylistHandler;
import com.calvinix.app.playlistcore.manager.ListPlaylistManager;

/**
 * The playlist service: it makes the playlist handler, hands it to the manager and gives its
 * media session to browse clients, and passes the intents it is started with to the handler.
 */
public abstract class BasePlaylistService<I extends PlaylistItem, M extends ListPlaylistManager<I>> extends MediaBrowserServiceCompat {
    private PlaylistHandler<I> playlistHandler;

    protected abstract M getPlaylistManager();

    public abstract PlaylistHandler<I> newPlaylistHandler();

    protected PlaylistHandler<I> getPlaylistHandler() {
        return playlistHandler;
    }

    /** Plays what a voice search asked for. */
    public void search(String query) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        playlistHandler = newPlaylistHandler();
        playlistHandler.setup(this);
        getPlaylistManager().setPlaylistHandler(playlistHandler);
        setSessionToken(playlistHandler.getSessionToken());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playlistHandler.onStartCommand(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        playlistHandler.tearDown();
        if (getPlaylistManager().getPlaylistHandler() == playlistHandler) {
            getPlaylistManager().setPlaylistHandler(null);
        }
        super.onDestroy();
    }
}
