// Stand-in for Firebase Firestore, which can't be had here. Stops a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
