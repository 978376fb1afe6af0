package com.google.firebase.firestore;

/**
 * Stand-in for Firestore's collection reference.
 */
public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null, Direction.ASCENDING, 0);
    }

    public DocumentReference document(String id) {
        // Unlike Firestore, the joined path is not checked.
        return new DocumentReference(firestore, path + "/" + id);
    }
}
