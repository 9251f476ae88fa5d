package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Cloud Firestore's DocumentReference: set replaces the document's fields, get reads them. */
public class DocumentReference {

    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        // Firestore also accepts plain Java objects and maps their fields, but this stub fails any
        // value that is not a Map with a failed task.
        if (!(data instanceof Map)) {
            return Tasks.forException(new IllegalArgumentException("The stand-in stores Map documents only"));
        }
        if (firestore.writeFailure != null) {
            return Tasks.forException(firestore.writeFailure);
        }
        synchronized (firestore) {
            firestore.documents.put(path, new HashMap<>((Map<String, Object>) data));
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore) {
            if (firestore.offline) {
                return Tasks.forException(new IllegalStateException("Failed to get document because the client is offline."));
            }
            Map<String, Object> fields = firestore.documents.get(path);
            return Tasks.forResult(new DocumentSnapshot(fields == null ? null : new HashMap<>(fields)));
        }
    }
}
