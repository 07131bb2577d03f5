// Stand-in for Cloud Firestore's DocumentReference: reads and writes one document of the in-memory
// database. What is stored and what is handed out are separate copies, as over the network.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return new Task<>(new DocumentSnapshot(copy(firestore.documents.get(path))), null);
    }

    public Task<Void> set(Map<String, Object> data) {
        firestore.documents.put(path, copy(data));
        return new Task<>(null, null);
    }

    public Task<Void> update(String field, Object value) {
        Map<String, Object> document = firestore.documents.get(path);
        if (document == null) {
            // Firestore fails this with a NOT_FOUND FirebaseFirestoreException, not an
            // IllegalStateException.
            return new Task<>(null, new IllegalStateException("No document to update: " + path));
        }
        // Dots in the field name stay literal here, whereas Firestore reads them as a nested field
        // path.
        document.put(field, copy(value));
        return new Task<>(null, null);
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                copy.put(entry.getKey(), copy(entry.getValue()));
            }
            return (T) copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                copy.add(copy(item));
            }
            return (T) copy;
        }
        return value;
    }
}
