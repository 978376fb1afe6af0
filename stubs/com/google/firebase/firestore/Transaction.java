/*
 * Collects writes by path, the last set winning; a read after any write fails with
 * FAILED_PRECONDITION.
 */
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firestore's transaction: reads see the store, writes are applied together when the
 * function returns.
 */
public class Transaction {
    final Map<String, Map<String, Object>> writes = new LinkedHashMap<>();

    public interface Function<T> {
        T apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference reference) throws FirebaseFirestoreException {
        if (!writes.isEmpty()) {
            throw new FirebaseFirestoreException("Every read must come before the writes of a transaction.",
                    FirebaseFirestoreException.Code.FAILED_PRECONDITION);
        }
        return reference.snapshot();
    }

    public Transaction set(DocumentReference reference, Object data) {
        writes.put(reference.path, Beans.toMap(data));
        return this;
    }
}
