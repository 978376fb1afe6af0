package com.google.android.exoplayer2.offline;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for ExoPlayer 2.9's download manager. Progressive downloads are fetched whole through
 * the helper's upstream factory into its cache, at most maxSimultaneousDownloads at a time, each
 * tried up to minRetryCount more times before it fails; a remove action cancels that Uri's download
 * and deletes it from the cache. Unfinished actions are kept in the action file and resumed when a
 * new manager starts. Listeners hear of every change on the main thread.
 */
public final class DownloadManager {

    public interface Listener {
        void onInitialized(DownloadManager downloadManager);

        void onTaskStateChanged(DownloadManager downloadManager, TaskState taskState);

        void onIdle(DownloadManager downloadManager);
    }

    /** A snapshot of one task. */
    public static final class TaskState {
        public static final int STATE_QUEUED = 0;
        public static final int STATE_STARTED = 1;
        public static final int STATE_COMPLETED = 2;
        public static final int STATE_CANCELED = 3;
        public static final int STATE_FAILED = 4;

        public final int taskId;
        public final DownloadAction action;
        public final int state;
        public final long downloadedBytes;
        public final Throwable error;

        TaskState(int taskId, DownloadAction action, int state, long downloadedBytes, Throwable error) {
            this.taskId = taskId;
            this.action = action;
            this.state = state;
            this.downloadedBytes = downloadedBytes;
            this.error = error;
        }
    }

    private final class Task {
        final int id;
        final DownloadAction action;
        int state = TaskState.STATE_QUEUED;
        volatile long downloadedBytes;
        volatile boolean canceled;
        Throwable error;

        Task(int id, DownloadAction action) {
            this.id = id;
            this.action = action;
        }

        TaskState getState() {
            return new TaskState(id, action, state, downloadedBytes, error);
        }

        void run() {
            Throwable failure = null;
            String key = action.uri.toString();
            if (action.isRemoveAction) {
                helper.cache.removeResource(key);
            } else {
                // Attempts follow each other with no pause, and the count never restarts.
                // ExoPlayer's manager waits between tries and restarts the count whenever an
                // attempt got further.
                for (int attempt = 0; attempt <= minRetryCount && !canceled; attempt++) {
                    try (InputStream in = helper.upstreamFactory.createDataSource().open(action.uri)) {
                        helper.cache.write(key, new CountingStream(in));
                        failure = null;
                        break;
                    } catch (IOException | RuntimeException e) {
                        failure = e;
                        downloadedBytes = 0;
                    }
                }
                if (canceled) {
                    helper.cache.removeResource(key);
                }
            }
            final Throwable result = failure;
            handler.post(() -> onTaskFinished(this, result));
        }

        private final class CountingStream extends java.io.FilterInputStream {
            CountingStream(InputStream in) {
                super(in);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (canceled) {
                    throw new IOException("Canceled");
                }
                int n = super.read(b, off, len);
                if (n > 0) {
                    downloadedBytes += n;
                }
                return n;
            }
        }
    }

    private final DownloaderConstructorHelper helper;
    private final int maxSimultaneousDownloads;
    private final int minRetryCount;
    private final ActionFile actionFile;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Task> tasks = new ArrayList<>();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private int nextTaskId;
    private boolean initialized;

    public DownloadManager(DownloaderConstructorHelper helper, int maxSimultaneousDownloads, int minRetryCount, File actionFile) {
        this.helper = helper;
        this.maxSimultaneousDownloads = maxSimultaneousDownloads;
        this.minRetryCount = minRetryCount;
        this.actionFile = new ActionFile(actionFile);
        handler.post(() -> {
            try {
                for (DownloadAction action : this.actionFile.load(DownloadAction.getDefaultDeserializers())) {
                    addTask(action);
                }
            } catch (IOException e) {
                actionFile.delete();
            }
            initialized = true;
            for (Listener listener : listeners) {
                listener.onInitialized(this);
            }
            startTasks();
            if (tasks.isEmpty()) {
                notifyIdle();
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isIdle() {
        return initialized && tasks.isEmpty();
    }

    public TaskState[] getAllTaskStates() {
        TaskState[] states = new TaskState[tasks.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = tasks.get(i).getState();
        }
        return states;
    }

    /** Queues the action; must be called on the main thread. Returns the new task's id. */
    public int handleAction(DownloadAction action) {
        Task task = addTask(action);
        saveActions();
        if (initialized) {
            startTasks();
        }
        return task.id;
    }

    private Task addTask(DownloadAction action) {
        if (action.isRemoveAction) {
            for (Task task : tasks) {
                if (!task.action.isRemoveAction && task.action.uri.equals(action.uri)) {
                    task.canceled = true;
                }
            }
        }
        Task task = new Task(nextTaskId++, action);
        tasks.add(task);
        notifyState(task);
        return task;
    }

    private void startTasks() {
        int running = 0;
        for (Task task : tasks) {
            if (task.state == TaskState.STATE_STARTED && !task.action.isRemoveAction) {
                running++;
            }
        }
        for (final Task task : tasks) {
            if (task.state != TaskState.STATE_QUEUED) {
                continue;
            }
            if (task.canceled) {
                task.state = TaskState.STATE_CANCELED;
                handler.post(() -> onTaskFinished(task, null));
                continue;
            }
            if (!task.action.isRemoveAction) {
                if (running >= maxSimultaneousDownloads) {
                    continue;
                }
                running++;
            }
            task.state = TaskState.STATE_STARTED;
            notifyState(task);
            new Thread(task::run, "DownloadManager-" + task.id).start();
        }
    }

    private void onTaskFinished(Task task, Throwable error) {
        if (!tasks.remove(task)) {
            return;
        }
        if (task.canceled) {
            task.state = TaskState.STATE_CANCELED;
        } else if (error != null) {
            task.state = TaskState.STATE_FAILED;
            task.error = error;
        } else {
            task.state = TaskState.STATE_COMPLETED;
        }
        saveActions();
        notifyState(task);
        startTasks();
        if (tasks.isEmpty()) {
            notifyIdle();
        }
    }

    private void saveActions() {
        List<DownloadAction> actions = new ArrayList<>();
        for (Task task : tasks) {
            if (!task.canceled) {
                actions.add(task.action);
            }
        }
        try {
            // The file is written on the main thread in this stub, while ExoPlayer's manager
            // stores it on a separate file I/O thread.
            actionFile.store(actions.toArray(new DownloadAction[0]));
        } catch (IOException e) {
            // kept in memory; the file catches up on the next change
        }
    }

    private void notifyState(Task task) {
        TaskState state = task.getState();
        for (Listener listener : listeners) {
            listener.onTaskStateChanged(this, state);
        }
    }

    private void notifyIdle() {
        for (Listener listener : listeners) {
            listener.onIdle(this);
        }
    }
}
