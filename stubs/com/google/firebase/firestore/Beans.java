package com.google.firebase.firestore;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the Firestore stand-in: maps beans to document fields by their getters, and fields back
 * through setters.
 */
final class Beans {
    private Beans() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object bean) {
        if (bean instanceof Map) {
            return new HashMap<>((Map<String, Object>) bean);
        }
        Map<String, Object> map = new HashMap<>();
        // Only public no-argument getters are read, so a public field without a getter is left
        // out; Firestore's own mapping also stores public fields.
        for (Method method : bean.getClass().getMethods()) {
            String name = method.getName();
            if (method.getParameterTypes().length != 0 || Modifier.isStatic(method.getModifiers())
                    || method.getDeclaringClass() == Object.class) {
                continue;
            }
            String property = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
            if (property == null || property.isEmpty()) {
                continue;
            }
            try {
                map.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), method.invoke(bean));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read " + name, e);
            }
        }
        return map;
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            T object = type.newInstance();
            for (Method method : type.getMethods()) {
                String name = method.getName();
                if (!name.startsWith("set") || name.length() < 4 || method.getParameterTypes().length != 1) {
                    continue;
                }
                String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                if (data.containsKey(key)) {
                    // A nested map is handed to the setter as it is, where Firestore would build
                    // the setter's bean type from it.
                    method.invoke(object, convert(data.get(key), method.getParameterTypes()[0]));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot map to " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> target) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (target == int.class || target == Integer.class) return number.intValue();
            if (target == long.class || target == Long.class) return number.longValue();
            if (target == double.class || target == Double.class) return number.doubleValue();
            if (target == float.class || target == Float.class) return number.floatValue();
        }
        return value;
    }
}
