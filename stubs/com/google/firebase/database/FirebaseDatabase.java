/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which needs
 * Google's servers and is not served here. One in-memory JSON tree per FirebaseApp, so one for the
 * process: writes apply at once, listeners hear of them later on the main looper.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Keeps the whole database in this process as one in-memory tree of sorted maps, with a new, empty
 * tree whenever FirebaseApp.getInstance() returns a different app. Writes change the tree at once,
 * then post each changed value to the value listeners on the main looper. The real database
 * instead keeps the data on Google's servers and shares it between clients.
 */
public class FirebaseDatabase {

    private static FirebaseApp instanceApp;
    private static FirebaseDatabase instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    /** A value listener and the value it last heard, at one path. */
    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object lastValue;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseDatabase();
            instanceApp = app;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /**
     * The listener's onCancelled is never called here, whereas the real database calls it when a
     * read is refused, as by its security rules.
     */
    synchronized void addValueListener(List<String> path, ValueEventListener listener) {
        final Registration registration = new Registration(path, listener);
        registration.lastValue = read(path);
        registrations.add(registration);
        deliver(registration, registration.lastValue);
    }

    synchronized void addSingleListener(final List<String> path, final ValueEventListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(read(path)));
            }
        });
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.path.equals(path)) {
                registrations.remove(i);
            }
        }
    }

    /** Writes every value at its path as one change (null deletes), then tells the listeners. */
    synchronized void write(Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
            root = put(root, entry.getKey(), 0, normalize(entry.getValue()));
        }
        for (Registration registration : registrations) {
            if (overlaps(registration.path, values.keySet())) {
                Object value = read(registration.path);
                if (!Objects.equals(value, registration.lastValue)) {
                    registration.lastValue = value;
                    deliver(registration, value);
                }
            }
        }
    }

    private void deliver(final Registration registration, final Object value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean registered;
                synchronized (FirebaseDatabase.this) {
                    registered = registrations.contains(registration);
                }
                if (registered) {
                    registration.listener.onDataChange(new DataSnapshot(value));
                }
            }
        });
    }

    private static boolean overlaps(List<String> path, Iterable<List<String>> written) {
        for (List<String> other : written) {
            int common = Math.min(path.size(), other.size());
            if (path.subList(0, common).equals(other.subList(0, common))) {
                return true;
            }
        }
        return false;
    }

    /** The stored value at the path, or null. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(map.get(path.get(depth)), path, depth + 1, value);
        if (child == null) {
            map.remove(path.get(depth));
        } else {
            map.put(path.get(depth), child);
        }
        // A node left without children vanishes, as in Firebase.
        return map.isEmpty() ? null : map;
    }

    /** Stores maps and lists as sorted maps, whole numbers as Long, and drops empty nodes. */
    private static Object normalize(Object value) {
        if (value instanceof List) {
            TreeMap<String, Object> map = new TreeMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), list.get(i));
            }
            value = map;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(entry.getKey().toString(), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) ((Number) value).longValue() : (Object) number;
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Any other object, such as a Java bean, is refused here, whereas the real setValue turns
        // such an object into a map of its properties.
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }
}
