package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database (it needs Google's servers): one in-memory tree of
 * maps whose leaves are String, Long, Double and Boolean, as the real one keeps them. Value
 * listeners get the data at once and again after each change that alters what they watch, on the
 * main thread, until they are removed (single-value listeners get it once). It starts with the
 * data of firebase/database.json (stubs/resources). Test hooks: {@code instance = null} starts
 * afresh; data is put with the real {@code getReference().child(..).setValue(..)} or
 * {@code updateChildren(..)}.
 */
public class FirebaseDatabase {

    public static FirebaseDatabase instance;

    /** Firebase's key order: keys that are 32-bit integers first, by value, then the others as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = a.matches("-?(0|[1-9][0-9]{0,9})") ? Long.valueOf(a) : null;
        Long y = b.matches("-?(0|[1-9][0-9]{0,9})") ? Long.valueOf(b) : null;
        x = x != null && x == x.intValue() ? x : null;
        y = y != null && y == y.intValue() ? y : null;
        if (x != null && y != null) return x.equals(y) ? a.compareTo(b) : x.compareTo(y);
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    public final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    public boolean persistenceEnabled;
    final List<Registration> registrations = new ArrayList<>();

    static class Registration {
        Query query;
        ValueEventListener listener;
        Object last;
        boolean fired;
        boolean once;
    }

    public FirebaseDatabase() {
        try (java.io.InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase/database.json")) {
            Object seed = json(new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)));
            root.putAll((Map<String, Object>) store(seed));
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new IllegalStateException("firebase/database.json", e);
        }
    }

    /** A JSON value as plain maps, lists and leaves. */
    static Object json(Object value) throws org.json.JSONException {
        if (value instanceof org.json.JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((org.json.JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json(((org.json.JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof org.json.JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((org.json.JSONArray) value).length(); i++) list.add(json(((org.json.JSONArray) value).get(i)));
            return list;
        }
        return value == org.json.JSONObject.NULL ? null : value;
    }

    /**
     * Needs no FirebaseApp here, unlike Firebase, which throws when the default app has not been
     * initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The tree lives in memory only, so there is nothing to persist: the choice is kept. */
    public void setPersistenceEnabled(boolean isEnabled) {
        // Accepted at any time here, unlike Firebase, which throws DatabaseException once the
        // instance has been used.
        persistenceEnabled = isEnabled;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    static List<String> segments(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    /** A copy of the value at the path, or null. */
    synchronized Object read(String path) {
        Object node = root;
        for (String key : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    /** Puts (null removes) a value at the path; empty nodes vanish, as in Firebase. */
    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        List<String> keys = segments(path);
        Object stored = store(value);
        if (keys.isEmpty()) {
            root.clear();
            if (stored instanceof Map) root.putAll((Map<String, Object>) stored);
            return;
        }
        Map<String, Object> node = root;
        for (String key : keys.subList(0, keys.size() - 1)) {
            Object child = node.get(key);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>(KEY_ORDER);
                node.put(key, child);
            }
            node = (Map<String, Object>) child;
        }
        String last = keys.get(keys.size() - 1);
        if (stored == null) node.remove(last); else node.put(last, stored);
        prune(root);
    }

    static boolean prune(Map<?, ?> node) {
        for (Iterator<?> it = node.values().iterator(); it.hasNext(); ) {
            Object child = it.next();
            if (child instanceof Map && prune((Map<?, ?>) child)) it.remove();
        }
        return node.isEmpty();
    }

    /** A value as the tree keeps it: maps (lists by index, objects by public fields) and plain leaves. */
    static Object store(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Character || value instanceof Enum) return value.toString();
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) put(node, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof List) {
            for (int i = 0; i < ((List<?>) value).size(); i++) put(node, String.valueOf(i), ((List<?>) value).get(i));
        } else {
            // Only public fields are read here, while Firebase's mapper also reads getters, so a
            // bean with only private fields and getters stores as null and its path is removed.
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    put(node, f.getName(), f.get(value));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    static void put(Map<String, Object> node, String key, Object value) {
        Object stored = store(value);
        if (stored != null) node.put(key, stored);
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) node.put((String) e.getKey(), copy(e.getValue()));
        return node;
    }

    /** A value as DataSnapshot.getValue() gives it: maps as HashMaps. */
    static Object plain(Object value) {
        if (!(value instanceof Map)) return value;
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), plain(e.getValue()));
        return map;
    }

    /** A value as DataSnapshot.getValue(Class) gives it: a map fills an object through its setters or public fields. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) return null;
        if (type == Object.class || Map.class.isAssignableFrom(type)) return (T) plain(value);
        // Any value becomes its text here, unlike Firebase, which throws DatabaseException when a
        // number or boolean is read as String.
        if (type == String.class) return (T) value.toString();
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Long.class || type == long.class) return (T) Long.valueOf(n.longValue());
            // A long outside the 32-bit range is truncated here, while Firebase throws for it.
            if (type == Integer.class || type == int.class) return (T) Integer.valueOf(n.intValue());
            if (type == Double.class || type == double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == Float.class || type == float.class) return (T) Float.valueOf(n.floatValue());
        }
        if (value instanceof Boolean && (type == boolean.class || type == Boolean.class)) return (T) value;
        if (!(value instanceof Map)) {
            // Failures here throw IllegalArgumentException, where Firebase's getValue(Class)
            // throws DatabaseException.
            throw new IllegalArgumentException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String name = (String) e.getKey();
                Method setter = null;
                for (Method m : type.getMethods()) {
                    if (m.getParameterTypes().length == 1
                            && m.getName().equals("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1))) setter = m;
                }
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                try {
                    Field field = type.getField(name);
                    if (!Modifier.isStatic(field.getModifiers())) field.set(bean, convert(e.getValue(), field.getType()));
                } catch (NoSuchFieldException ignored) {
                    // the real mapper only logs a property the class lacks
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + type.getName() + " cannot be filled from the database", e);
        }
    }

    synchronized void register(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration();
        r.query = query;
        r.listener = listener;
        r.once = once;
        registrations.add(r);
        fire(r);
    }

    synchronized void unregister(ValueEventListener listener) {
        // Drops the listener from every query here, while Firebase removes it only from the query
        // it was called on.
        registrations.removeIf(r -> r.listener == listener);
    }

    /** After a write: each listener whose data changed hears of it. */
    synchronized void dispatch() {
        for (Registration r : new ArrayList<>(registrations)) fire(r);
    }

    void fire(final Registration r) {
        Object value = r.query.evaluate();
        if (r.fired && Objects.equals(value, r.last)) return;
        r.fired = true;
        r.last = value;
        if (r.once) registrations.remove(r);
        final DataSnapshot snapshot = new DataSnapshot(r.query.ref(), value);
        new Handler(Looper.getMainLooper()).post(() -> r.listener.onDataChange(snapshot));
    }
}
