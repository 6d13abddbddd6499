// Stand-in for Firebase auth, which can't be had here. The signed-in user: only its uid.
package com.google.firebase.auth;

public final class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
