package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Realtime Database's Query: a path of the in-memory tree, its children ordered
 * by a child's value and cut to the last ones, as Firebase orders them.
 */
public class Query {

    final FirebaseDatabase db;
    final String path;
    final String orderByChild;
    final int limitToLast;

    Query(FirebaseDatabase db, String path, String orderByChild, int limitToLast) {
        this.db = db;
        this.path = path;
        this.orderByChild = orderByChild;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String path) {
        // A second orderBy call just replaces the first here, unlike Firebase, which throws
        // IllegalArgumentException.
        return new Query(db, this.path, path, limitToLast);
    }

    public Query limitToLast(int limit) {
        // Zero or a negative limit means no limit here, while Firebase throws
        // IllegalArgumentException for it.
        return new Query(db, path, orderByChild, limit);
    }

    /** The tree is in memory, so it is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.register(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(db, path);
    }

    Object evaluate() {
        Object value = db.read(path);
        if (!(value instanceof Map) || (orderByChild == null && limitToLast <= 0)) return value;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        if (orderByChild != null) {
            children.sort((a, b) -> {
                int c = compare(childOf(a.getValue()), childOf(b.getValue()));
                return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        if (limitToLast > 0 && children.size() > limitToLast) {
            children = children.subList(children.size() - limitToLast, children.size());
        }
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) ordered.put(e.getKey(), e.getValue());
        return ordered;
    }

    Object childOf(Object node) {
        for (String key : FirebaseDatabase.segments(orderByChild)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Firebase's value order: null, false, true, numbers, strings, then objects. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }
}
