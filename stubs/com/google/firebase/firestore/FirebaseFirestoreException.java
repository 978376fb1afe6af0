package com.google.firebase.firestore;

/**
 * Stand-in for Firestore's error. Its code says what went wrong; nothing here reads it back.
 */
public class FirebaseFirestoreException extends Exception {
    public enum Code {
        NOT_FOUND,
        FAILED_PRECONDITION
    }

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
    }
}
