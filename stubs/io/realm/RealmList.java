package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's RealmList: a list field of a stored object, saved with it.
 */
public class RealmList<E> extends ArrayList<E> {
}
