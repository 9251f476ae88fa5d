package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore (it needs Google's servers): in-memory documents by path
 * ("users/{uid}"), read and written through real Tasks of play-services-tasks.
 * Test hooks: {@code instance = null} starts afresh; {@link #documents} (path -> fields);
 * {@link #writeFailure}, when set, fails every write with it (as a refused write does).
 */
public class FirebaseFirestore {

    public static FirebaseFirestore instance;

    public final Map<String, Map<String, Object>> documents = new HashMap<>();
    public Exception writeFailure;

    public static synchronized FirebaseFirestore getInstance() {
        // No FirebaseApp is needed here, unlike Firestore, whose getInstance throws when the
        // default app has not been initialized.
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Test hook: reads fail, as they do offline with no cached copy. */
    public boolean offline;
}
