// Stand-in for the Firebase Realtime Database SDK (firebase-database), used because the Firebase SDK is not
// served here. Holds the tree in memory for the running app; listeners are called later on the main looper.
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Holds the database as one immutable tree in memory, with no server, security rules or disk, so
 * data lasts only as long as the app context; listeners never hear onCancelled.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listen> listens = new ArrayList<>();
    // null, a String, Boolean, Long or Double leaf, or an unmodifiable sorted map of child nodes.
    private Object root;

    private static class Listen {
        DatabaseReference ref;
        ValueEventListener listener;
        boolean active = true;
        boolean pending;
    }

    private FirebaseDatabase(Context app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Context app = FirebaseInitProvider.getAppContext();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized void set(String path, Object value) {
        Object old = root;
        // Path keys are not checked for the characters Firebase rejects, such as '.', '#', '$',
        // '[' and ']'.
        root = put(root, keys(path), 0, toTree(value));
        for (Listen l : listens) {
            if (!Objects.equals(get(old, l.ref.path), get(root, l.ref.path))) {
                deliver(l);
            }
        }
    }

    synchronized void listen(DatabaseReference ref, ValueEventListener listener) {
        Listen l = new Listen();
        l.ref = ref;
        l.listener = listener;
        listens.add(l);
        deliver(l);
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        for (Iterator<Listen> it = listens.iterator(); it.hasNext(); ) {
            Listen l = it.next();
            if (l.listener == listener && l.ref.path.equals(path)) {
                l.active = false;
                it.remove();
            }
        }
    }

    // One pending call per listener: it hears the value current when it runs, so changes made before then
    // (by other listeners' callbacks, say) are never lost to a stale snapshot.
    private void deliver(final Listen l) {
        if (l.pending) {
            return;
        }
        l.pending = true;
        main.post(() -> {
            DataSnapshot snapshot;
            synchronized (this) {
                l.pending = false;
                if (!l.active) {
                    return;
                }
                snapshot = new DataSnapshot(l.ref, get(root, l.ref.path));
            }
            l.listener.onDataChange(snapshot);
        });
    }

    private static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static Object get(Object node, String path) {
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    // Copies the maps along the path, so snapshots already handed out never change.
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : Collections.unmodifiableMap(map);
    }

    // A Map, or an object's public fields and getters (not marked @Exclude), become a tree; null removes.
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> map = new TreeMap<>();
        try {
            // Unlike Firebase, which rejects a Map with non-string keys and stores a List as
            // children keyed by index, this turns every key into a String and reflects a List like
            // any other object.
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    putChild(map, String.valueOf(e.getKey()), e.getValue());
                }
            } else {
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                        f.setAccessible(true);
                        putChild(map, f.getName(), f.get(value));
                    }
                }
                for (Method m : value.getClass().getMethods()) {
                    String name = m.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix > 0 && name.length() > prefix && m.getParameterCount() == 0
                            && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class
                            && !m.isAnnotationPresent(Exclude.class)) {
                        m.setAccessible(true);
                        putChild(map, Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1),
                                m.invoke(value));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // Firebase throws DatabaseException here; this throws IllegalArgumentException.
            throw new IllegalArgumentException("Cannot store " + value.getClass().getName(), e);
        }
        return map.isEmpty() ? null : Collections.unmodifiableMap(map);
    }

    private static void putChild(Map<String, Object> map, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            map.put(key, child);
        }
    }
}
