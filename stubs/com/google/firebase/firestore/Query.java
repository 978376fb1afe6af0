package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firestore's query over one collection: ordered by a field, limited.
 */
public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    private final String orderField;
    private final Direction direction;
    private final long limit;

    Query(FirebaseFirestore firestore, String path, String orderField, Direction direction, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
    }

    /**
     * Each call replaces the earlier order, where Firestore adds a further ordering.
     */
    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, path, field, direction, limit);
    }

    public Query limit(long limit) {
        return new Query(firestore, path, orderField, direction, limit);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    QuerySnapshot snapshot() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.documentsIn(path).entrySet()) {
            if (orderField == null || entry.getValue().get(orderField) != null) {
                documents.add(new DocumentSnapshot(entry.getValue()));
            }
        }
        if (orderField != null) {
            documents.sort((a, b) -> {
                // Each value's own compareTo is used, so a Long and a Double in the field throw
                // ClassCastException, where Firestore orders numbers together.
                int order = ((Comparable) a.getData().get(orderField)).compareTo(b.getData().get(orderField));
                return direction == Direction.DESCENDING ? -order : order;
            });
        }
        // A limit of zero or less means no limit here; Firestore rejects it.
        return new QuerySnapshot(limit > 0 && documents.size() > limit ? documents.subList(0, (int) limit) : documents);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(path + "/", () -> listener.onEvent(snapshot(), null));
    }
}
