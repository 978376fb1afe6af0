package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firestore's document snapshot: a copy of a document's fields as they were read.
 */
public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data == null ? null : new HashMap<>(data);
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Beans.toObject(data, valueType);
    }
}
