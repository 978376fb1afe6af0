package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Realm, whose native library cannot load on a desktop JVM. Each configuration name is
 * one file in the app's files dir holding its objects (Java serialization), so they survive a
 * restart. Transactions run one at a time off the calling thread, are written whole, and report to
 * the calling thread's looper unless the instance has been closed by then.
 */
public class Realm {
    static Context context;
    private static final Map<String, List<RealmObject>> STORES = new HashMap<>();
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

    private final String name;
    private boolean closed;

    private Realm(String name) {
        this.name = name;
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != Realm.context) {
            synchronized (STORES) {
                STORES.clear();
            }
        }
        Realm.context = app;
    }

    /**
     * A new instance comes back on every call, where Realm hands the same counted instance to a
     * thread until it is closed as often as it was got.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration.name);
    }

    List<RealmObject> objects() {
        synchronized (STORES) {
            List<RealmObject> objects = STORES.get(name);
            if (objects == null) {
                objects = load();
                STORES.put(name, objects);
            }
            return objects;
        }
    }

    @SuppressWarnings("unchecked")
    private List<RealmObject> load() {
        File file = file();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (List<RealmObject>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return new ArrayList<>();
    }

    private void save() throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
            out.writeObject(new ArrayList<>(objects()));
        }
    }

    private File file() {
        return new File(context.getFilesDir(), name);
    }

    public boolean isEmpty() {
        return objects().isEmpty();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, type);
    }

    /**
     * The object is added to the store even outside a transaction, where Realm throws.
     */
    public <E extends RealmObject> E createObject(Class<E> type) {
        try {
            E object = type.newInstance();
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == RealmList.class) {
                    field.setAccessible(true);
                    field.set(object, new RealmList<>());
                }
            }
            objects().add(object);
            return object;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns nothing, where Realm returns a task that can cancel the transaction.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        Looper looper = Looper.myLooper();
        final Handler caller = new Handler(looper != null ? looper : Looper.getMainLooper());
        WRITER.execute(() -> {
            Throwable failure = null;
            synchronized (STORES) {
                try {
                    transaction.execute(this);
                    save();
                } catch (Throwable e) {
                    failure = e;
                    STORES.remove(name);
                }
            }
            final Throwable error = failure;
            caller.post(() -> {
                // As in Realm, an instance closed before the transaction ends reports nothing.
                if (closed) {
                    return;
                }
                if (error == null) {
                    if (onSuccess != null) onSuccess.onSuccess();
                } else if (onError != null) {
                    onError.onError(error);
                }
            });
        });
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Only the flag is set: where() and createObject() still work afterwards, where Realm throws
     * on a closed instance.
     */
    public void close() {
        closed = true;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
