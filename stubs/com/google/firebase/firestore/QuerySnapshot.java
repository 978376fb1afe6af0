package com.google.firebase.firestore;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firestore's query snapshot: the documents a query found, in its order.
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = Collections.unmodifiableList(documents);
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }
}
