// Stand-in for the Firebase Realtime Database SDK (firebase-database), used because the Firebase SDK is not
// served here.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads values out of the in-memory tree, building objects by reflection.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    /** Null for a missing node; an object is made with its no-arg constructor and filled field by field. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        try {
            return (T) convert(node, valueType);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make a " + valueType.getName(), e);
        }
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    private static Object convert(Object value, Class<?> type) throws ReflectiveOperationException {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        if (type.isInstance(value) || type == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (!(value instanceof Map)) {
            // Firebase throws DatabaseException for a failed conversion; this throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
        }
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object object = constructor.newInstance();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            // Unlike Firebase, which fills only public fields and setters, this writes any
            // non-static field with a matching name, private ones too, and never calls a setter.
            Field f = field(type, (String) e.getKey());
            if (f != null && e.getValue() != null) {
                f.setAccessible(true);
                f.set(object, convert(e.getValue(), f.getType()));
            }
        }
        return object;
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) {
                    return f;
                }
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }
}
