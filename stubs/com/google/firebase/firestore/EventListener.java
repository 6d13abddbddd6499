// Stand-in for Firebase Firestore, which can't be had here. Told each new value of a document, or
// the error that ended listening (then value is null).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
