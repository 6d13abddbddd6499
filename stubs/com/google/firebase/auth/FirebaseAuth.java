// Stand-in for Firebase auth, which can't be had here. signInWithCustomToken asks the backend
// stand-in who the token belongs to (GET {base}firebase/uid, "Authorization: Bearer <token>",
// answer {"uid":"…"}) and on success makes that uid the current user and keeps the token for the
// Firestore stand-in. As Firebase does, the session outlasts a restart: it is kept in the app's
// private shared preferences file "firebase_auth_stand_in" (in memory only without an application
// context) and forgotten on signOut.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StandInBackend;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

public class FirebaseAuth {
    private static final String PREFS = "firebase_auth_stand_in";
    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseAuth instance = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        if (currentUser == null && prefs != null && prefs.contains(KEY_UID)) {
            StandInBackend.setBearerToken(prefs.getString(KEY_TOKEN, null));
            currentUser = new FirebaseUser(prefs.getString(KEY_UID, null));
        }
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
                    SharedPreferences prefs = prefs();
                    if (prefs != null) {
                        prefs.edit().putString(KEY_UID, uid).putString(KEY_TOKEN, token).apply();
                    }
                }
                source.setResult(() -> user);
            } catch (IOException | RuntimeException e) {
                // A network failure reaches the listener as the raw IOException, where Firebase
                // reports a FirebaseNetworkException.
                source.setException(e);
            }
        });
        return source.getTask();
    }

    public synchronized void signOut() {
        currentUser = null;
        StandInBackend.setBearerToken(null);
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().clear().apply();
    }

    private static SharedPreferences prefs() {
        Context context = StandInBackend.appContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
