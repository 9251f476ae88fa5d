package com.google.firebase.firestore;

import java.util.Map;

/** Stand-in for Cloud Firestore's DocumentSnapshot: the fields a document had when read (null if none). */
public class DocumentSnapshot {

    final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Object get(String field) {
        return fields == null ? null : fields.get(field);
    }
}
