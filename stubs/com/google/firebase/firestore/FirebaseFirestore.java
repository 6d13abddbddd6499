// Stand-in for Firebase Firestore, which can't be had here. Documents are read from the backend
// stand-in (see DocumentReference).
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
