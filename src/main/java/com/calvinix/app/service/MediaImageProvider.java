/*
 * Loads the cover images for the media notification with Glide and keeps the latest bitmaps for
 * the notification code to read. `updateImages` starts two asynchronous loads. When either one
 * finishes, it stores its bitmap in a field and calls the listener so the caller can rebuild its
 * notification.
 */
package com.calvinix.app.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.calvinix.app.R;
import com.calvinix.app.data.MediaItem;
import com.calvinix.app.playlistcore.components.image.ImageProvider;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MediaImageProvider implements ImageProvider<MediaItem> {
    /**
     * Null until the first artwork load finishes, so `getRemoteViewArtwork` can return null.
     */
    @Nullable
    private Bitmap artworkImage;

    @Nullable
    private Bitmap notificationImage;

    /**
     * Each target is reused for every load, so a new `updateImages` call replaces the previous
     * request for that target in Glide.
     */
    @NonNull
    private final NotificationImageTarget notificationImageTarget = new NotificationImageTarget();

    @NonNull
    private final RemoteViewImageTarget remoteViewImageTarget = new RemoteViewImageTarget();

    @NotNull
    private final RequestManager glide;

    @NonNull
    private final OnImageUpdatedListener listener;

    @NonNull
    private final Bitmap defaultNotificationImage;

    MediaImageProvider(@NonNull Context context, @NonNull OnImageUpdatedListener listener) {
        // Glide is bound to the application context, so loads are not tied to an activity's
        // lifecycle.
        glide = Glide.with(context.getApplicationContext());
        this.listener = listener;
        // Decoded once as the fallback large icon used until a thumbnail arrives.
        this.defaultNotificationImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_music);

    }

    @Override
    @Nullable
    public Bitmap getLargeNotificationImage() {
        // Returns the fallback icon until the first thumbnail has loaded.
        return notificationImage != null ? notificationImage : defaultNotificationImage;
    }

    @Override
    public int getNotificationIconRes() {
        return R.drawable.ic_stat_music;
    }

    @Override
    @Nullable
    public Bitmap getRemoteViewArtwork() {
        return artworkImage;
    }

    @Override
    public int getRemoteViewIconRes() {
        return R.drawable.ic_stat_music;
    }

    @Override
    public void updateImages(@NotNull MediaItem item) {
        try {
            // Errors are swallowed here, and a failed load leaves the last loaded bitmap in place.
            glide.asBitmap().load(item.getThumbnailUrl()).into(notificationImageTarget);
        } catch (Exception e) {

        }
        try {
            glide.asBitmap().load(item.getArtworkUrl()).into(remoteViewImageTarget);
        } catch (Exception e) {

        }
    }

    interface OnImageUpdatedListener {
        void onImageUpdated();
    }

    /**
     * As inner classes, both targets write the outer provider's fields and then call its listener.
     */
    class NotificationImageTarget extends SimpleTarget<Bitmap> {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            notificationImage = resource;
            listener.onImageUpdated();
        }
    }

    class RemoteViewImageTarget extends SimpleTarget<Bitmap> {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            artworkImage = resource;
            listener.onImageUpdated();
        }
    }
}
