/*
 * Drives playback for the playlist service. startItemPlayback takes the manager's current item,
 * picks the first of the manager's players that handles it and starts that player. The player's
 * MediaStatusListener callbacks, from the current player only, then move the state on. Every state
 * change goes through setState, which reports to the manager, starts or cancels a one-second
 * progress poll on the main looper, and rebuilds the media session data and notification. Service
 * intents, the session callback and the notification actions all reach the same play, pause, next,
 * previous, seek and stop methods. setup must run before getSessionToken or any session update,
 * and tearDown releases the poll, audio focus, session and notification.
 */
package com.calvinix.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.calvinix.app.playlistcore.api.MediaPlayerApi;
import com.calvinix.app.playlistcore.api.PlaylistItem;
import com.calvinix.app.playlistcore.components.image.ImageProvider;
import com.calvinix.app.playlistcore.components.playlisthandler.PlaylistHandler;
import com.calvinix.app.playlistcore.data.MediaProgress;
import com.calvinix.app.playlistcore.data.PlaybackState;
import com.calvinix.app.playlistcore.listener.MediaStatusListener;
import com.calvinix.app.playlistcore.manager.ListPlaylistManager;
import com.calvinix.app.playlistcore.service.BasePlaylistService;

/**
 * Plays the manager's items through the player that handles them. It reports item changes, states
 * (an error is followed by STOPPED) and progress, polled once a second on the main thread, through
 * the manager; moves on to the next item when a track reaches its end (STOPPED after the last);
 * holds audio focus while playing; keeps a media session whose controls come back here; and posts
 * the media notification, in the foreground while playing.
 */
public class NewPlaylistHandler<I extends PlaylistItem, M extends ListPlaylistManager<I>> extends PlaylistHandler<I>
        implements MediaStatusListener<I>, AudioManager.OnAudioFocusChangeListener {
    /**
     * The same id posts the notification, promotes the service to the foreground and cancels it,
     * so each update replaces the notification already shown.
     */
    private static final int NOTIFICATION_ID = 1564;
    private static final String CHANNEL_ID = "PlaylistCoreMediaNotificationChannel";
    /**
     * Milliseconds between progress polls; setState schedules the first poll and pollProgress
     * schedules each one after that.
     */
    private static final long PROGRESS_INTERVAL = 1000;

    private final Context context;
    private final Class<? extends Service> serviceClass;
    private final M playlistManager;
    private final ImageProvider<I> imageProvider;
    /**
     * Posts the progress poll to the main thread, whichever thread changed the state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so removeCallbacks can cancel this exact runnable; a fresh method reference
     * would be a different object and would not match.
     */
    private final Runnable progressPoll = this::pollProgress;
    private final AudioManager audioManager;
    /**
     * Set by setup; while it is null, notifications are posted but the service is never put in the
     * foreground.
     */
    private Service service;
    private MediaSessionCompat mediaSession;
    /**
     * The player chosen for currentItem. Callbacks from any other player are ignored, and while
     * this is null, pause and seek do nothing.
     */
    private MediaPlayerApi<I> currentPlayer;
    /**
     * togglePlayPause compares this by identity with the manager's current item to decide between
     * resuming and restarting.
     */
    private I currentItem;
    private PlaybackState state = PlaybackState.STOPPED;
    /**
     * Position in milliseconds that onPrepared seeks to when the item starts unpaused; reset to 0
     * after that.
     */
    private long seekOnPrepare;
    private boolean startPaused;
    /**
     * True only while a granted focus request is held, so requests and abandons are not repeated.
     */
    private boolean hasAudioFocus;
    /**
     * Set only when a transient focus loss paused playback, so regaining focus resumes it; a pause
     * by the user leaves it false.
     */
    private boolean pausedForFocusLoss;
    /**
     * Tracks whether startForeground is in effect, so stopForeground is called only after it.
     */
    private boolean foreground;

    /**
     * The constructor is private, so build is the only way to get a handler; it passes the four
     * values through unchanged.
     */
    public static class Builder<I extends PlaylistItem, M extends ListPlaylistManager<I>> {
        private final Context context;
        private final Class<? extends Service> serviceClass;
        private final M playlistManager;
        private final ImageProvider<I> imageProvider;

        public Builder(Context context, Class<? extends Service> serviceClass, M playlistManager, ImageProvider<I> imageProvider) {
            this.context = context;
            this.serviceClass = serviceClass;
            this.playlistManager = playlistManager;
            this.imageProvider = imageProvider;
        }

        public NewPlaylistHandler<I, M> build() {
            return new NewPlaylistHandler<>(context, serviceClass, playlistManager, imageProvider);
        }
    }

    private NewPlaylistHandler(Context context, Class<? extends Service> serviceClass, M playlistManager, ImageProvider<I> imageProvider) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.playlistManager = playlistManager;
        this.imageProvider = imageProvider;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void setup(Service service) {
        this.service = service;
        // The session is made here, not in the constructor, so it exists only between setup and
        // tearDown.
        mediaSession = new MediaSessionCompat(context, "NewPlaylistHandler");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new SessionCallback());
        // Activated at once, so media buttons and controllers reach SessionCallback before
        // anything plays.
        mediaSession.setActive(true);
    }

    @Override
    public void tearDown() {
        // The poll is cancelled first, so no pending tick reads a player after it is dropped.
        // Clearing currentPlayer makes later focus callbacks return early. The null check covers
        // tearDown without setup.
        handler.removeCallbacks(progressPoll);
        abandonAudioFocus();
        currentPlayer = null;
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        removeNotification();
    }

    @Override
    public MediaSessionCompat.Token getSessionToken() {
        // mediaSession is set in setup, so this needs setup to have run first.
        return mediaSession.getSessionToken();
    }

    @Override
    public void onStartCommand(Intent intent) {
        // Unknown actions do nothing. A missing EXTRA_POSITION means position 0, and a missing
        // EXTRA_START_PAUSED means start playing. Media button intents are turned into calls on
        // the session callback.
        String action = intent.getAction();
        if (ACTION_START_PLAYBACK.equals(action)) {
            startItemPlayback(intent.getLongExtra(EXTRA_POSITION, 0), intent.getBooleanExtra(EXTRA_START_PAUSED, false));
        } else if (ACTION_PLAY_PAUSE.equals(action)) {
            togglePlayPause();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_SEEK_ENDED.equals(action)) {
            seek(intent.getLongExtra(EXTRA_POSITION, 0));
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }
    }

    /**
     * The first player in the manager's list order that handles the item wins; null when none
     * does.
     */
    private MediaPlayerApi<I> playerFor(I item) {
        for (MediaPlayerApi<I> player : playlistManager.getMediaPlayers()) {
            if (player.handlesItem(item)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public void startItemPlayback(long positionMs, boolean startPaused) {
        // With no current item, nothing happens at all, not even a state change.
        I item = playlistManager.getCurrentItem();
        if (item == null) {
            return;
        }
        currentItem = item;
        // The manager hears about the new item before any state change for it.
        playlistManager.onPlaylistItemChanged(item, playlistManager.isNextAvailable(), playlistManager.isPreviousAvailable());
        imageProvider.updateImages(item);
        // RETRIEVING is reported before a player is chosen. updateMediaControls counts it as
        // playing, so the notification shows Pause and goes to the foreground at once.
        setState(PlaybackState.RETRIEVING);
        MediaPlayerApi<I> player = playerFor(item);
        // A different previous player is stopped so two players never sound at once; when the same
        // player is reused, it is not stopped first.
        if (currentPlayer != null && currentPlayer != player) {
            currentPlayer.stop();
        }
        currentPlayer = player;
        // With no player for the item, ERROR is reported and then STOPPED, with currentPlayer left
        // null.
        if (player == null) {
            setState(PlaybackState.ERROR);
            setState(PlaybackState.STOPPED);
            return;
        }
        this.seekOnPrepare = positionMs;
        this.startPaused = startPaused;
        // Reports the start position with zero buffered and zero duration, so the manager has the
        // position before the player knows the length.
        playlistManager.onProgressUpdated(new MediaProgress(positionMs, 0, 0));
        // This must follow setting currentPlayer, because the request checks whether that player
        // handles its own focus.
        requestAudioFocus();
        setState(PlaybackState.PREPARING);
        // The listener is set before playItem, so an early onPrepared from this player is not
        // missed.
        player.setMediaStatusListener(this);
        player.playItem(item);
    }

    @Override
    public void onPrepared(MediaPlayerApi<I> mediaPlayer) {
        // Callbacks from a player that has since been replaced are dropped.
        if (mediaPlayer != currentPlayer) {
            return;
        }
        // When asked to start paused, the item ends PAUSED, and setState records the player's
        // progress on the way.
        if (startPaused) {
            mediaPlayer.pause();
            setState(PlaybackState.PAUSED);
            return;
        }
        // Play comes before the seek. For example, a resume at 90000 ms calls play, then
        // seekTo(90000), then reports PLAYING. A position of 0 skips the seek.
        mediaPlayer.play();
        if (seekOnPrepare > 0) {
            mediaPlayer.seekTo(seekOnPrepare);
        }
        seekOnPrepare = 0;
        setState(PlaybackState.PLAYING);
    }

    @Override
    public void onBufferingUpdate(MediaPlayerApi<I> mediaPlayer, int percent) {
    }

    @Override
    public void onSeekComplete(MediaPlayerApi<I> mediaPlayer) {
        // Acts only in SEEKING, which seek sets only while playing. The state afterwards follows
        // what the player reports, PLAYING or PAUSED.
        if (mediaPlayer == currentPlayer && state == PlaybackState.SEEKING) {
            setState(mediaPlayer.isPlaying() ? PlaybackState.PLAYING : PlaybackState.PAUSED);
        }
    }

    @Override
    public void onError(MediaPlayerApi<I> mediaPlayer) {
        if (mediaPlayer != currentPlayer) {
            return;
        }
        // ERROR is reported first, so setState records the player's progress before the player is
        // stopped; STOPPED follows.
        setState(PlaybackState.ERROR);
        mediaPlayer.stop();
        setState(PlaybackState.STOPPED);
    }

    @Override
    public void changeSpeed(float speed) {
        updateMediaControls();
    }

    @Override
    public void togglePlayPause() {
        // With no player, or after STOPPED or ERROR, the manager's current item is started again.
        // It resumes only if it is the same item and the saved position is short of a known end.
        // For example, 60000 of 120000 resumes at 60000, 120000 of 120000 restarts at 0, and a
        // duration of 0 resumes at the saved position.
        if (currentPlayer == null || state == PlaybackState.STOPPED || state == PlaybackState.ERROR) {
            MediaProgress last = playlistManager.getCurrentProgress();
            boolean resume = last != null && currentItem == playlistManager.getCurrentItem()
                    && (last.getDuration() <= 0 || last.getPosition() < last.getDuration());
            startItemPlayback(resume ? last.getPosition() : 0, false);
        } else if (currentPlayer.isPlaying()) {
            pause(false);
        } else {
            play();
        }
    }

    @Override
    public void play() {
        // Without a player, play falls through to togglePlayPause, which starts the current item.
        if (currentPlayer == null) {
            togglePlayPause();
            return;
        }
        requestAudioFocus();
        currentPlayer.play();
        setState(PlaybackState.PLAYING);
    }

    @Override
    public void pause(boolean transientPause) {
        if (currentPlayer == null) {
            return;
        }
        currentPlayer.pause();
        // A transient pause keeps audio focus, so a later AUDIOFOCUS_GAIN can resume playback.
        if (!transientPause) {
            abandonAudioFocus();
        }
        setState(PlaybackState.PAUSED);
    }

    @Override
    public void stop() {
        if (currentPlayer != null) {
            // Progress is read before the player is stopped.
            updateProgress();
            currentPlayer.stop();
        }
        abandonAudioFocus();
        setState(PlaybackState.STOPPED);
        // Also called directly, because updateMediaControls returns early when there is no session
        // or no item.
        removeNotification();
    }

    @Override
    public void next() {
        // The manager's position moves first, because startItemPlayback reads getCurrentItem. At
        // the last item, nothing happens.
        if (playlistManager.isNextAvailable()) {
            playlistManager.setCurrentPosition(playlistManager.getCurrentPosition() + 1);
            startItemPlayback(0, false);
        }
    }

    @Override
    public void previous() {
        if (playlistManager.isPreviousAvailable()) {
            playlistManager.setCurrentPosition(playlistManager.getCurrentPosition() - 1);
            startItemPlayback(0, false);
        }
    }

    @Override
    public void seek(long positionMs) {
        if (currentPlayer == null) {
            return;
        }
        // Only a playing player enters SEEKING, so a seek while paused keeps the PAUSED state.
        if (currentPlayer.isPlaying()) {
            setState(PlaybackState.SEEKING);
        }
        currentPlayer.seekTo(positionMs);
        updateProgress();
    }

    private void setState(PlaybackState newState) {
        // Progress is recorded for PAUSED, STOPPED and ERROR before the new state is reported, so
        // listeners see the final position.
        if (newState == PlaybackState.PAUSED || newState == PlaybackState.STOPPED || newState == PlaybackState.ERROR) {
            updateProgress();
        }
        state = newState;
        playlistManager.onPlaybackStateChanged(newState);
        // The poll is always cancelled and rescheduled only for PLAYING, SEEKING and PREPARING, so
        // at most one poll is pending.
        handler.removeCallbacks(progressPoll);
        if (newState == PlaybackState.PLAYING || newState == PlaybackState.SEEKING || newState == PlaybackState.PREPARING) {
            handler.postDelayed(progressPoll, PROGRESS_INTERVAL);
        }
        updateMediaControls();
    }

    /** Takes the current player's progress into the manager. */
    private void updateProgress() {
        if (currentPlayer != null && currentItem != null) {
            // Negative values from the player become 0. For example, a duration of -1 is stored as
            // 0, which togglePlayPause and pollProgress treat as an unknown length.
            long duration = Math.max(0, currentPlayer.getDuration());
            playlistManager.onProgressUpdated(new MediaProgress(Math.max(0, currentPlayer.getCurrentPosition()),
                    currentPlayer.getBufferedPercent(), duration));
        }
    }

    private void pollProgress() {
        updateProgress();
        MediaProgress progress = playlistManager.getCurrentProgress();
        // The end of a track counts only when the state is PLAYING, the player is playing and the
        // duration is known. For example, position 185000 with duration 185000 moves to the next
        // item, or stops after the last one.
        if (state == PlaybackState.PLAYING && currentPlayer != null && currentPlayer.isPlaying()
                && progress != null && progress.getDuration() > 0 && progress.getPosition() >= progress.getDuration()) {
            if (playlistManager.isNextAvailable()) {
                next();
            } else {
                currentPlayer.stop();
                setState(PlaybackState.STOPPED);
            }
            // No repost here: next leads to setState(PREPARING), which schedules a new poll, and
            // STOPPED schedules none.
            return;
        }
        handler.postDelayed(progressPoll, PROGRESS_INTERVAL);
    }

    private void requestAudioFocus() {
        // Skipped when the player handles its own focus. A refused request leaves hasAudioFocus
        // false, and playback goes on either way.
        if (!hasAudioFocus && currentPlayer != null && !currentPlayer.getHandlesOwnAudioFocus()) {
            hasAudioFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    private void abandonAudioFocus() {
        if (hasAudioFocus) {
            audioManager.abandonAudioFocus(this);
            hasAudioFocus = false;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ignored when there is no player, as after tearDown.
        if (currentPlayer == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                currentPlayer.setVolume(1f, 0f);
                // Playback resumes only if a transient loss paused it.
                if (pausedForFocusLoss) {
                    pausedForFocusLoss = false;
                    play();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking lowers the volume to a tenth and keeps playing.
                currentPlayer.setVolume(0.1f, 0.1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (currentPlayer.isPlaying()) {
                    pausedForFocusLoss = true;
                    pause(true);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // The system has already taken focus, so the flag is cleared first and
                // pause(false) does not call abandonAudioFocus. pausedForFocusLoss stays false, so
                // a later gain does not resume.
                hasAudioFocus = false;
                if (currentPlayer.isPlaying()) {
                    pause(false);
                }
                break;
        }
    }

    /**
     * Each action gets its own request code. FLAG_UPDATE_CURRENT reuses a matching PendingIntent,
     * and FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
     */
    private PendingIntent serviceIntent(String action, int requestCode) {
        Intent intent = new Intent(context, serviceClass).setAction(action);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void updateMediaControls() {
        // Nothing is published until setup has run and an item has been started.
        if (mediaSession == null || currentItem == null) {
            return;
        }
        // PREPARING and RETRIEVING count as playing, so the button shows Pause and the service
        // stays in the foreground while an item loads.
        boolean playing = state == PlaybackState.PLAYING || state == PlaybackState.SEEKING
                || state == PlaybackState.PREPARING || state == PlaybackState.RETRIEVING;
        MediaProgress progress = playlistManager.getCurrentProgress();
        long position = progress != null ? progress.getPosition() : 0;
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentItem.getAlbum())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentItem.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentItem.getArtist())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, progress != null ? progress.getDuration() : 0)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, imageProvider.getRemoteViewArtwork())
                .build());
        // Every action is advertised whatever the state, with a playback speed of 1 and the
        // manager's last known position.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)
                .setState(sessionState(), position, 1f)
                .build());
        if (state == PlaybackState.STOPPED) {
            removeNotification();
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
        // The launch intent can be null, in which case the notification has no content intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(imageProvider.getNotificationIconRes())
                .setLargeIcon(imageProvider.getLargeNotificationImage())
                .setContentTitle(currentItem.getTitle())
                .setContentText(currentItem.getAlbum())
                .setContentIntent(launch == null ? null : PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(serviceIntent(ACTION_STOP, 4))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, "Previous", serviceIntent(ACTION_PREVIOUS, 1))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", serviceIntent(ACTION_PLAY_PAUSE, 2))
                .addAction(android.R.drawable.ic_media_next, "Next", serviceIntent(ACTION_NEXT, 3))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
        // In the foreground only while playing. Otherwise stopForeground(false) keeps the
        // notification, and notify updates it to show Play.
        if (playing && service != null) {
            service.startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } else {
            if (foreground && service != null) {
                service.stopForeground(false);
                foreground = false;
            }
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * RETRIEVING and PREPARING fall to the default and are shown as buffering; SEEKING is shown as
     * fast forwarding.
     */
    private int sessionState() {
        switch (state) {
            case PLAYING:
                return PlaybackStateCompat.STATE_PLAYING;
            case PAUSED:
                return PlaybackStateCompat.STATE_PAUSED;
            case SEEKING:
                return PlaybackStateCompat.STATE_FAST_FORWARDING;
            case ERROR:
                return PlaybackStateCompat.STATE_ERROR;
            case STOPPED:
                return PlaybackStateCompat.STATE_STOPPED;
            default:
                return PlaybackStateCompat.STATE_BUFFERING;
        }
    }

    private void removeNotification() {
        // stopForeground(true) removes a foreground notification; cancel covers one posted with
        // notify.
        if (service != null && foreground) {
            service.stopForeground(true);
            foreground = false;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Routes session controls to the same methods as service intents. onPause is not transient, so
     * audio focus is given up.
     */
    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPause() {
            pause(false);
        }

        @Override
        public void onSkipToNext() {
            next();
        }

        @Override
        public void onSkipToPrevious() {
            previous();
        }

        @Override
        public void onSeekTo(long pos) {
            seek(pos);
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // Search is passed on only when the service is a BasePlaylistService; otherwise it is
            // ignored.
            if (service instanceof BasePlaylistService) {
                ((BasePlaylistService<?, ?>) service).search(query);
            }
        }
    }
}
