/*
 * Defines Sample, an immutable record of one playable track that MediaItem adapts for the
 * playlist. Every value is set once in the constructor, and the string fields are annotated
 * non-null, so callers are expected to supply all six strings. Most getters are package-private,
 * so outside this package only getTitle can be read directly; other code reaches the rest through
 * MediaItem.
 */
package com.calvinix.app.data;

import android.support.annotation.NonNull;

public class Samples {
    public static class Sample {
        @NonNull
        private final String seriatitle;
        @NonNull
        private final String mediaUrl;
        @NonNull
        private final String title;
        @NonNull
        private final String deklamator;
        @NonNull
        private final String bookfolder;
        @NonNull
        private final String artworkUrl;
        private final int indexplay;

        private final int size;

        /**
         * Argument order differs from field order: bookfolder comes first and artworkUrl second to
         * last, just before size, so positional calls must follow this signature.
         */
        public Sample(@NonNull String bookfolder, @NonNull String seriatitle, @NonNull String title, @NonNull String mediaUrl, @NonNull String deklamator, int indexplay, @NonNull String artworkUrl, int size) {
            this.seriatitle = seriatitle;
            this.mediaUrl = mediaUrl;
            this.title = title;
            this.deklamator = deklamator;
            this.bookfolder = bookfolder;
            this.indexplay = indexplay;
            this.artworkUrl = artworkUrl;
            this.size = size;
        }
        @NonNull
         String getArtworkUrl() {
            return artworkUrl;
        }
        @NonNull
         String getBookfolder() { return bookfolder; }
        @NonNull public String getTitle() {
            return title;
        }
         @NonNull String getDeklamator() {
            return deklamator;
        }
         @NonNull String getMediaUrl() {
            return mediaUrl;
        }
         int getIndexplay() {
            return indexplay;
        }
         @NonNull String getSeriatitle() {
            return seriatitle;
        }
        int getSize() {
            return size;
        }
    }
}
