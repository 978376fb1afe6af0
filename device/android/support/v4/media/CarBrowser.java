package android.support.v4.media;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's car for the start command and the tests: asks the app's media browser service for
 * its root and children as a car's media browser does, and collects what the service sends.
 */
public final class CarBrowser {
    private final MediaBrowserServiceCompat service;

    public CarBrowser(MediaBrowserServiceCompat service) {
        this.service = service;
    }

    public String root() {
        return service.onGetRoot("com.example.car", 0, new Bundle()).getRootId();
    }

    /** The children sent so far (the service may send them later); null while none came. */
    public List<MediaBrowserCompat.MediaItem>[] children(String parentId) {
        @SuppressWarnings("unchecked")
        final List<MediaBrowserCompat.MediaItem>[] sent = new List[1];
        service.onLoadChildren(parentId, new MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>(parentId) {
            @Override
            void onResultSent(List<MediaBrowserCompat.MediaItem> result) {
                sent[0] = result != null ? result : new ArrayList<>();
            }
        });
        return sent;
    }
}
