// Stand-in for the Firebase SDK, which can't be had here: the part the auth, Firestore and
// instance-id stand-ins share. It reaches the app's backend stand-in at the base URL given by the
// system property "unlisted.server" (default http://127.0.0.1:8080/), keeps the custom token of
// the signed-in user, runs HTTP on background threads and hands results to the main looper.
package com.google.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInBackend {
    private static volatile String bearerToken;

    private static final AtomicInteger threads = new AtomicInteger();
    private static final ThreadFactory daemons = r -> {
        Thread t = new Thread(r, "firebase-stand-in-" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    };
    private static final ExecutorService io = Executors.newCachedThreadPool(daemons);
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(daemons);

    private StandInBackend() {
    }

    /** The backend's base URL, ending in "/". */
    public static String baseUrl() {
        String base = System.getProperty("unlisted.server", "http://127.0.0.1:8080/");
        return base.endsWith("/") ? base : base + "/";
    }

    /** The custom token of the signed-in user, or null. */
    public static String bearerToken() {
        return bearerToken;
    }

    public static void setBearerToken(String token) {
        bearerToken = token;
    }

    public static ExecutorService io() {
        return io;
    }

    public static ScheduledExecutorService scheduler() {
        return scheduler;
    }

    public static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A status code and body. */
    public static final class Response {
        public final int code;
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** GET {base}{path} with "Authorization: Bearer <token>" (when a token is given). */
    public static Response get(String path, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Accept", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return new Response(code, in == null ? "" : read(in));
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The running application, found the way the framework's own code can, or null. */
    public static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
