package com.google.firebase.firestore;

/**
 * Stand-in for Firestore's listener registration.
 */
public interface ListenerRegistration {
    void remove();
}
