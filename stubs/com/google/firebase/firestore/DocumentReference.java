/*
 * Document reference whose set runs as a one-write transaction and whose listeners get a fresh
 * snapshot.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firestore's document reference.
 */
public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(firestore, path + "/" + name);
    }

    public Task<Void> set(Object data) {
        return firestore.runTransaction(transaction -> {
            transaction.set(this, data);
            return null;
        });
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(firestore.document(path));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, () -> listener.onEvent(snapshot(), null));
    }
}
