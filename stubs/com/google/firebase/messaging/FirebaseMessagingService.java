// Stand-in for Firebase messaging, which can't be had here. A Service that turns each intent it is
// started with into a RemoteMessage and hands it to onMessageReceived on a worker thread: every
// String extra is a data entry, except "gcm.notification.title" and "gcm.notification.body",
// which make the notification part. (No push service reaches this device; a test or a developer
// starts the service with such an intent, or calls onMessageReceived directly.)
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessaging";
    private static final String NOTIFICATION_TITLE = "gcm.notification.title";
    private static final String NOTIFICATION_BODY = "gcm.notification.body";

    private ExecutorService worker;

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        RemoteMessage message = toMessage(intent.getExtras());
        synchronized (this) {
            if (worker == null) worker = Executors.newSingleThreadExecutor();
        }
        worker.execute(() -> {
            try {
                onMessageReceived(message);
            } catch (RuntimeException e) {
                Log.e(TAG, "onMessageReceived failed", e);
            } finally {
                new Handler(Looper.getMainLooper()).post(() -> stopSelfResult(startId));
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (worker != null) worker.shutdown();
            worker = null;
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation") // Bundle.get: extras of any type are looked at
    private static RemoteMessage toMessage(Bundle extras) {
        Map<String, String> data = new LinkedHashMap<>();
        String title = null;
        String body = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) continue;
                if (NOTIFICATION_TITLE.equals(key)) title = (String) value;
                else if (NOTIFICATION_BODY.equals(key)) body = (String) value;
                else data.put(key, (String) value);
            }
        }
        RemoteMessage.Notification notification =
                title != null || body != null ? new RemoteMessage.Notification(title, body) : null;
        return new RemoteMessage(data, notification);
    }
}
