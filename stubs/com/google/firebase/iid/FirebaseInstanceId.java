// Stand-in for Firebase instance id, which can't be had here. The install id and push token are
// made on the device (random UUIDs) and kept in the shared preferences file
// "firebase_instance_id_stand_in", so they stay the same across restarts; without an application
// context they live in memory only.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StandInBackend;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id_stand_in";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String memoryId;
    private String memoryToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        final String id;
        final String token;
        synchronized (this) {
            Context context = StandInBackend.appContext();
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String storedId = prefs.getString(KEY_ID, null);
                String storedToken = prefs.getString(KEY_TOKEN, null);
                if (storedId == null || storedToken == null) {
                    storedId = UUID.randomUUID().toString();
                    storedToken = newToken();
                    prefs.edit().putString(KEY_ID, storedId).putString(KEY_TOKEN, storedToken).apply();
                }
                id = storedId;
                token = storedToken;
            } else {
                if (memoryId == null) {
                    memoryId = UUID.randomUUID().toString();
                    memoryToken = newToken();
                }
                id = memoryId;
                token = memoryToken;
            }
        }
        // The task is already complete when returned and no network call is made. The real
        // getInstanceId completes later, once the push token has been fetched, and can fail.
        source.setResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
        return source.getTask();
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "")
                + UUID.randomUUID().toString().replace("-", "");
    }
}
