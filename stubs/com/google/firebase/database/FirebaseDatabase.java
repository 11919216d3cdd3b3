/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database): no registry
 * reachable here serves firebase-database and the Firebase server cannot be had. It is one
 * in-memory database for this process, with only the members that the app calls. Values are kept
 * as the real database keeps them (maps of children and leaves, integral numbers as Long,
 * ServerValue.TIMESTAMP as the current time, empty nodes removed) and listeners are posted to the
 * main looper, reading the data as it is when they run. ".info/connected" reads true; writing
 * false or true there stands for losing or regaining the connection. There are no security
 * rules, so onCancelled is never called.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase Instance = null;
    private static long lastPushId = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root = null;

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        boolean delivered = false;
        Object lastValue = null;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
        write(Arrays.asList(".info", "connected"), true);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (Instance == null)
            Instance = new FirebaseDatabase();
        return Instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/"))
            if (!key.isEmpty())
                keys.add(key);
        return keys;
    }

    static synchronized String pushKey() {
        lastPushId = Math.max(System.currentTimeMillis() * 1000, lastPushId + 1);
        return "-" + Long.toString(lastPushId, 36);
    }

    synchronized Object read(List<String> path) {
        return walk(root, path);
    }

    /** The value under node at the path, or null. */
    static Object walk(Object node, List<String> path) {
        for (String key : path)
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    synchronized void write(List<String> path, Object value) {
        root = replace(root, path, 0, normalize(value));
        for (Registration registration : registrations)
            if (registration.query.overlaps(path))
                post(registration);
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener);
        if (!once)
            registrations.add(registration);
        post(registration);
    }

    /** Delivers the query's value as it is when the main looper runs it, when it changed since the last delivery. */
    private void post(final Registration registration) {
        mainHandler.post(() -> {
            Object value = registration.query.value();
            if (registration.delivered && Objects.equals(value, registration.lastValue))
                return;
            registration.delivered = true;
            registration.lastValue = value;
            registration.listener.onDataChange(new DataSnapshot(registration.query.getKey(), value));
        });
    }

    /** Copies the nodes along the path, so that a snapshot once given never changes. */
    private static Object replace(Object node, List<String> path, int index, Object value) {
        if (index == path.size())
            return value;
        TreeMap<String, Object> children = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        putChild(children, path.get(index), replace(children.get(path.get(index)), path, index + 1, value));
        return children.isEmpty() ? null : children;
    }

    private static void putChild(Map<String, Object> children, String key, Object value) {
        if (value == null)
            children.remove(key);
        else
            children.put(key, value);
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        if (ServerValue.TIMESTAMP.equals(value))
            return System.currentTimeMillis();
        if (value instanceof Double || value instanceof Float)
            return ((Number) value).doubleValue();
        if (value instanceof Number)
            return ((Number) value).longValue();
        TreeMap<String, Object> children = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                    putChild(children, String.valueOf(entry.getKey()), normalize(entry.getValue()));
            } else {
                for (Field field : value.getClass().getFields())
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class))
                        putChild(children, field.getName(), normalize(field.get(value)));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return children.isEmpty() ? null : children;
    }
}
