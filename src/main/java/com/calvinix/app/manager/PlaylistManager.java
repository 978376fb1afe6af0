/*
 * Playlist manager for MediaItem entries that binds playback to MediaService through the
 * superclass. It also keeps the AudioApi it registers as a media player, and holds a media list
 * that callers set and read directly.
 */
package com.calvinix.app.manager;

import android.app.Application;
import android.support.annotation.NonNull;

import com.calvinix.app.data.MediaItem;
import com.calvinix.app.helper.AudioApi;
import com.calvinix.app.playlistcore.manager.ListPlaylistManager;
import com.calvinix.app.service.MediaService;

import java.util.List;

/*
 *
 * Implementation of our {@link ListPlaylistManager}
 */

public class PlaylistManager extends ListPlaylistManager<MediaItem> {

    /**
     * The last API passed to addAudioApi; null until that call.
     */
    private AudioApi audioApi;
    private List<MediaItem> mediaItems;
    public PlaylistManager(Application application) {
        super(application, MediaService.class);
    }

    /*
     *
     * Method  api  music
     */
    public void addAudioApi(@NonNull AudioApi audioApi){
        this.audioApi=audioApi;
        // Each call appends to the players collection, so two calls register both APIs while the
        // field keeps only the later one.
        getMediaPlayers().add(audioApi);
    }

    /**
     *
     * @return api music
     */
    public AudioApi getAudioApi(){
        return audioApi;
    }


    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }




    /**
     * Keeps the caller's list reference as given; null is accepted.
     */
    public void setMediaItems(List<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }


}
