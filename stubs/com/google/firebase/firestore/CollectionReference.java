// Stand-in for Firebase Firestore, which can't be had here. A collection path.
package com.google.firebase.firestore;

public class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path + "/" + documentPath, documentPath);
    }
}
