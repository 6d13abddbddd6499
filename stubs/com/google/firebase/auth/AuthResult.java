// Stand-in for Firebase auth, which can't be had here. The result of a sign-in: the user.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
