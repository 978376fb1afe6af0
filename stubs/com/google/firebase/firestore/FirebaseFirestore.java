package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Cloud Firestore, the comment server, which cannot be had here: documents and their
 * sub-collections held in this process's memory. Transactions run one at a time off the main
 * thread and are applied whole; their tasks complete, and snapshot listeners are told at once and
 * after every change, on the main thread.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private static final class Listener {
        final String target;
        final Runnable callback;

        Listener(String target, Runnable callback) {
            this.target = target;
            this.callback = callback;
        }

        /** A document listener's path, or a query's collection path ending in "/". */
        boolean watches(String documentPath) {
            // A query listener is called on any write to a document in its collection, even one
            // that leaves the query's results unchanged; Firestore raises no event for that.
            return target.endsWith("/")
                    ? documentPath.startsWith(target) && documentPath.indexOf('/', target.length()) < 0
                    : documentPath.equals(target);
        }
    }

    /**
     * The instance is made without any FirebaseApp, where Firestore throws if the default app is
     * not initialized.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    synchronized Map<String, Object> document(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : new HashMap<>(data);
    }

    /** The documents directly inside a collection, keyed by path. */
    synchronized Map<String, Map<String, Object>> documentsIn(String collectionPath) {
        Map<String, Map<String, Object>> found = new TreeMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getKey().indexOf('/', prefix.length()) < 0) {
                found.put(entry.getKey(), new HashMap<>(entry.getValue()));
            }
        }
        return found;
    }

    ListenerRegistration listen(String target, Runnable callback) {
        final Listener listener = new Listener(target, callback);
        listeners.add(listener);
        main.post(() -> {
            if (listeners.contains(listener)) {
                callback.run();
            }
        });
        return () -> listeners.remove(listener);
    }

    public <T> Task<T> runTransaction(final Transaction.Function<T> function) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                T result;
                Transaction transaction = new Transaction();
                // Transactions hold this lock one at a time, so each function runs exactly once;
                // Firestore may run it again when a document it read changes before the commit.
                synchronized (this) {
                    result = function.apply(transaction);
                    documents.putAll(transaction.writes);
                }
                main.post(() -> {
                    for (Listener listener : listeners) {
                        for (String path : transaction.writes.keySet()) {
                            if (listener.watches(path)) {
                                listener.callback.run();
                                break;
                            }
                        }
                    }
                    source.setResult(result);
                });
            } catch (Exception e) {
                main.post(() -> source.setException(e));
            }
        });
        return source.getTask();
    }
}
