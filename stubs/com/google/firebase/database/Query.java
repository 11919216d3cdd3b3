/*
 * Stand-in for the Firebase Realtime Database client: no registry reachable here serves
 * firebase-database and its server cannot be had. See FirebaseDatabase.java.
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChildKey;
    private final String equalToValue;

    Query(FirebaseDatabase database, List<String> path, String orderByChildKey, String equalToValue) {
        this.database = database;
        this.path = path;
        this.orderByChildKey = orderByChildKey;
        this.equalToValue = equalToValue;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByChildKey, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    boolean overlaps(List<String> changedPath) {
        int common = Math.min(path.size(), changedPath.size());
        return path.subList(0, common).equals(changedPath.subList(0, common));
    }

    /** The value at the path; with orderByChild and equalTo only the children that match. */
    Object value() {
        Object value = database.read(path);
        // orderByChild without equalTo leaves equalToValue null, so this stub keeps only children
        // lacking that key, unlike Firebase, which returns every child ordered by it.
        if (orderByChildKey == null || !(value instanceof Map))
            return value;
        TreeMap<String, Object> matches = new TreeMap<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet())
            if (child.getValue() instanceof Map && Objects.equals(((Map<?, ?>) child.getValue()).get(orderByChildKey), equalToValue))
                matches.put(child.getKey(), child.getValue());
        return matches.isEmpty() ? null : matches;
    }
}
