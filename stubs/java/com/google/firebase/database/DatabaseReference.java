package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * Stand-in for the Realtime Database's DatabaseReference: a path of the in-memory tree that can be
 * written. setValue is also how a test puts data.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, 0);
    }

    public DatabaseReference child(String pathString) {
        // Keys holding . # $ [ or ] pass here, unlike Firebase, which throws DatabaseException for
        // them.
        return new DatabaseReference(db, String.join("/", FirebaseDatabase.segments(path + "/" + pathString)));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        db.write(path, value);
        db.dispatch();
        return Tasks.forResult(null);
    }

    /** Each key is a path under this one; a null value removes that child. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> e : update.entrySet()) {
            db.write(path + "/" + e.getKey(), e.getValue());
        }
        db.dispatch();
        return Tasks.forResult(null);
    }
}
