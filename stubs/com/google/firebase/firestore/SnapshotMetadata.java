package com.google.firebase.firestore;

/**
 * Stand-in for Firestore's snapshot metadata. This comment server keeps no offline cache, so every
 * snapshot comes from the server.
 */
public class SnapshotMetadata {
    public boolean isFromCache() {
        return false;
    }
}
