// Stand-in for Firebase auth, which can't be had here. signInWithCustomToken asks the backend
// stand-in who the token belongs to (GET {base}firebase/uid, "Authorization: Bearer <token>",
// answer {"uid":"…"}) and on success makes that uid the current user and keeps the token for the
// Firestore stand-in. The session lives in memory only: after a restart the app signs in again.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StandInBackend;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        StandInBackend.io().execute(() -> {
            try {
                StandInBackend.Response r = StandInBackend.get("firebase/uid", token);
                if (r.code != 200) {
                    source.setException(new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN",
                            "Sign-in refused: HTTP " + r.code + " " + r.body));
                    return;
                }
                String uid = null;
                JsonElement json = JsonParser.parseString(r.body);
                if (json.isJsonObject()) {
                    JsonObject o = json.getAsJsonObject();
                    if (o.has("uid") && !o.get("uid").isJsonNull()) uid = o.get("uid").getAsString();
                }
                if (uid == null || uid.isEmpty()) {
                    source.setException(new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN",
                            "No uid in the answer: " + r.body));
                    return;
                }
                FirebaseUser user = new FirebaseUser(uid);
                synchronized (this) {
                    StandInBackend.setBearerToken(token);
                    currentUser = user;
                }
                source.setResult(() -> user);
            } catch (IOException | RuntimeException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    public synchronized void signOut() {
        currentUser = null;
        StandInBackend.setBearerToken(null);
    }
}
