package io.realm;

import java.io.Serializable;

/**
 * Stand-in for Realm's RealmObject (the real Realm's native library cannot load on a desktop JVM):
 * the base of the stored model classes, kept by {@link Realm} through Java serialization.
 */
public abstract class RealmObject implements Serializable {
}
