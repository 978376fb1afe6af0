package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's RealmResults: the objects a {@link RealmQuery} found, in stored order.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
}
