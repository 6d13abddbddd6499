// Stand-in for Firebase Firestore, which can't be had here. Why reading a document failed.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    /**
     * Firestore's Code enum has many more values.
     */
    public enum Code { UNAVAILABLE, UNAUTHENTICATED, PERMISSION_DENIED, INTERNAL }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public FirebaseFirestoreException(String message, Code code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
