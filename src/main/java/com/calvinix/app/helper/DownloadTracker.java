/*
 * Keeps an in-memory map from media URI to the download action that started it. The map is loaded
 * from an action file at construction and rewritten after each change. toggleDownload sends the
 * download service either a remove action or a new download action, depending on whether the URI
 * is tracked. As a DownloadManager listener it drops a URI when its remove task completes or its
 * download task fails. After each change the registered listeners are told, and a snapshot of the
 * map is written to the file on a dedicated background thread.
 */
package com.calvinix.app.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.calvinix.app.service.BookDownloadService;
import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.ActionFile;
import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.offline.ProgressiveDownloadHelper;
import com.google.android.exoplayer2.offline.TrackKey;
import com.google.android.exoplayer2.source.dash.offline.DashDownloadHelper;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloadHelper;
import com.google.android.exoplayer2.source.smoothstreaming.offline.SsDownloadHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks media that has been downloaded.
 */
public class DownloadTracker implements DownloadManager.Listener {

    /**
     * Listens for changes in the tracked downloads.
     */
    public interface Listener {

        /**
         * Called when the tracked downloads changed.
         */
        void onDownloadsChanged();
    }

    private final Context context;
    private final DataSource.Factory dataSourceFactory;
    /**
     * Copy-on-write set, so listeners can be added or removed while onDownloadsChanged is being
     * dispatched.
     */
    private final CopyOnWriteArraySet<Listener> listeners;
    /**
     * One entry per URI. Entries are added when a download starts, not when it finishes, so
     * isDownloaded also returns true for downloads still in progress.
     */
    private final HashMap<Uri, DownloadAction> trackedDownloadStates;
    private final ActionFile actionFile;
    /**
     * Runs file writes off the caller's thread, one at a time, in the order they were posted.
     */
    private final Handler actionFileWriteHandler;

    public DownloadTracker(Context context, DataSource.Factory dataSourceFactory, File actionFile,
                           DownloadAction.Deserializer... deserializers) {
        // The application context is kept so the tracker does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.dataSourceFactory = dataSourceFactory;
        this.actionFile = new ActionFile(actionFile);
        listeners = new CopyOnWriteArraySet<>();
        trackedDownloadStates = new HashMap<>();
        HandlerThread actionFileWriteThread = new HandlerThread("DownloadTracker");
        actionFileWriteThread.start();
        actionFileWriteHandler = new Handler(actionFileWriteThread.getLooper());
        // When no deserializers are passed, the library defaults are used to read the file.
        if (deserializers.length <= 0 ) {
            deserializers = DownloadAction.getDefaultDeserializers();
        }
        // Reading the file in the constructor makes isDownloaded reflect earlier sessions as soon
        // as the tracker exists.
        loadTrackedActions(deserializers);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean isDownloaded(Uri uri) {
        return trackedDownloadStates.containsKey(uri);
    }

    // DownloadManager.Listener

    @Override
    public void onInitialized(DownloadManager downloadManager) {
        // Do nothing.
    }

    @Override
    public void onTaskStateChanged(DownloadManager downloadManager, DownloadManager.TaskState taskState) {
        DownloadAction action = taskState.action;
        Uri uri = action.uri;
        // Only two outcomes end tracking: a finished removal or a failed download. A completed
        // download stays tracked, and a failed removal leaves its entry in place.
        if ((action.isRemoveAction && taskState.state == DownloadManager.TaskState.STATE_COMPLETED)
                || (!action.isRemoveAction && taskState.state == DownloadManager.TaskState.STATE_FAILED)) {

            // Listeners and the file are only touched when the URI was actually tracked.
            if (trackedDownloadStates.remove(uri) != null) {
                try {
                    handleTrackedDownloadStatesChanged();
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onIdle(DownloadManager downloadManager) {
        // Do nothing.
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Acts on tracking state, not on files on disk. The name is passed as UTF-8 bytes in the
     * action data. Errors, including an unsupported content type, are logged to Crashlytics and no
     * service is started.
     */
    public void toggleDownload(String name, Uri uri, String extension) {
        if (isDownloaded(uri)) {
            try {
                DownloadHelper downloadHelper = getDownloadHelper(uri, extension);
                // The entry is not removed here; onTaskStateChanged drops it once the removal task
                // completes.
                DownloadAction removeAction = downloadHelper.getRemoveAction(Util.getUtf8Bytes(name));
                startServiceWithAction(removeAction);
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        } else {
            try {
                // An empty track key list is passed to the helper as is.
                List<TrackKey> trackKeys = new ArrayList<>();
                DownloadHelper downloadHelper = getDownloadHelper(uri, extension);
                DownloadAction downloadAction =
                        downloadHelper.getDownloadAction(Util.getUtf8Bytes(name), trackKeys);
                startDownload(downloadAction);
            }catch (Exception e){
                Crashlytics.logException(e);
            }
        }
    }

    // Internal stuff

    private DownloadHelper getDownloadHelper(Uri uri, String extension) {
        // The type comes from the URI and extension; for example, a URI ending in .m3u8 maps to
        // HLS. Only TYPE_OTHER uses the progressive helper, which takes no data source factory.
        int type = Util.inferContentType(uri, extension);
        switch (type) {
            case C.TYPE_DASH:
                return new DashDownloadHelper(uri, dataSourceFactory);
            case C.TYPE_SS:
                return new SsDownloadHelper(uri, dataSourceFactory);
            case C.TYPE_HLS:
                return new HlsDownloadHelper(uri, dataSourceFactory);
            case C.TYPE_OTHER:
                return new ProgressiveDownloadHelper(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private void handleTrackedDownloadStatesChanged() {
        for (Listener listener : listeners) {
            listener.onDownloadsChanged();
        }

        try {
            // The values are copied into an array on this thread, so the background write stores a
            // fixed snapshot even if the map changes before it runs.
            final DownloadAction[] actions = trackedDownloadStates.values().toArray(new DownloadAction[0]);
            actionFileWriteHandler.post(
                    () -> {
                         try {
                        // A failed store is ignored; the next change writes the whole map again.
                        actionFile.store(actions);
                               } catch (Exception e) {

                                }});}catch  (Exception e){

        }
    }

    private void loadTrackedActions(DownloadAction.Deserializer[] deserializers) {

        try {

            // A failed load is logged and leaves the map empty.
            DownloadAction[] actions = actionFile.load(deserializers);
            for (DownloadAction action : actions) {
                // A later action for the same URI replaces an earlier one.
                trackedDownloadStates.put(action.uri, action);
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void startDownload(DownloadAction action) {
        if (trackedDownloadStates.containsKey(action.uri)) {
            // This content is already being downloaded. Do nothing.
            return;
        }
        // Tracking is recorded, and listeners and the file are updated, before the service is
        // asked to start.
        trackedDownloadStates.put(action.uri, action);
        try {
            handleTrackedDownloadStatesChanged();
        } catch (Exception e) {

        }
        startServiceWithAction(action);
    }

    private void startServiceWithAction(DownloadAction action) {
        // The final false starts the service without foreground mode.
        DownloadService.startWithAction(
                context, BookDownloadService.class, action, false);
    }

}
