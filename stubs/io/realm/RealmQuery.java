package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's RealmQuery: conditions on the String fields of one stored class.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> type;
    private final List<String[]> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    /**
     * The field name is not checked until findAll meets a stored object, so an unknown name goes
     * unnoticed on an empty store; Realm throws when the condition is added.
     */
    public RealmQuery<E> equalTo(String field, String value) {
        conditions.add(new String[]{"=", field, value});
        return this;
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        conditions.add(new String[]{"^", field, value});
        return this;
    }

    public RealmResults<E> findAll() {
        // The results are filled once and do not follow later writes, unlike Realm's auto-updating
        // results.
        RealmResults<E> results = new RealmResults<>();
        for (RealmObject object : realm.objects()) {
            if (type.isInstance(object) && matches(object)) {
                results.add(type.cast(object));
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private boolean matches(RealmObject object) {
        for (String[] condition : conditions) {
            Object value = fieldValue(object, condition[1]);
            if (value == null || condition[2] == null) {
                if (value != condition[2] || !condition[0].equals("=")) {
                    return false;
                }
            } else if (condition[0].equals("=") ? !value.equals(condition[2]) : !value.toString().startsWith(condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static Object fieldValue(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + name);
    }
}
