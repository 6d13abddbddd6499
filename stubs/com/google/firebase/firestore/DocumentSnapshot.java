// Stand-in for Firebase Firestore, which can't be had here. A document's fields as read from the
// backend stand-in: JSON objects become Map<String, Object>, whole numbers Long, other numbers
// Double, arrays List.
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /** False when the document does not exist (then every field is null). */
    public boolean exists() {
        return data != null;
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public Map<String, Object> getData() {
        return data == null ? null : Collections.unmodifiableMap(data);
    }
}
