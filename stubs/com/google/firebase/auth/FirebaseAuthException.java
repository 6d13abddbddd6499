// Stand-in for Firebase auth, which can't be had here. A sign-in the backend refused.
package com.google.firebase.auth;

/**
 * Firebase's own class extends FirebaseException, not Exception.
 */
public class FirebaseAuthException extends Exception {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
