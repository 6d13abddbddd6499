// Stand-in for Firebase Firestore, which can't be had here. A document read from the backend
// stand-in: addSnapshotListener fetches GET {base}firestore/{collection}/{id} with the signed-in
// user's token ("Authorization: Bearer <token>"), tells the listener on the main looper, and polls
// again every 5 seconds, telling it only when the data changed. A failure (no signed-in user,
// an HTTP error, no answer) is told as (null, exception) and ends the polling, as does remove().
// HTTP 404 gives a snapshot of a missing document.
package com.google.firebase.firestore;

import com.google.firebase.StandInBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DocumentReference {
    static final long POLL_SECONDS = 5;

    private final String path;
    private final String id;

    DocumentReference(String path, String id) {
        this.path = path;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Poller poller = new Poller(listener);
        // Polling every POLL_SECONDS takes the place of the updates real Firestore pushes, so a
        // change can arrive up to 5 seconds late, plus the request time.
        poller.future = StandInBackend.scheduler().scheduleWithFixedDelay(
                () -> StandInBackend.io().execute(poller::poll), 0, POLL_SECONDS, TimeUnit.SECONDS);
        return poller::stop;
    }

    private final class Poller {
        private final EventListener<DocumentSnapshot> listener;
        volatile ScheduledFuture<?> future;
        private volatile boolean stopped;
        private boolean delivered;
        private boolean busy;
        private Map<String, Object> last;

        Poller(EventListener<DocumentSnapshot> listener) {
            this.listener = listener;
        }

        void stop() {
            stopped = true;
            ScheduledFuture<?> f = future;
            if (f != null) f.cancel(false);
        }

        void poll() {
            synchronized (this) {
                if (stopped || busy) return;
                busy = true;
            }
            try {
                String token = StandInBackend.bearerToken();
                if (token == null) {
                    fail(new FirebaseFirestoreException("No signed-in user",
                            FirebaseFirestoreException.Code.PERMISSION_DENIED));
                    return;
                }
                StandInBackend.Response r;
                try {
                    r = StandInBackend.get("firestore/" + path, token);
                } catch (IOException e) {
                    // Real Firestore keeps a listener alive while the network is down and serves
                    // cached data. Here an unreachable backend ends the polling with UNAVAILABLE.
                    fail(new FirebaseFirestoreException("Backend unreachable: " + e.getMessage(),
                            FirebaseFirestoreException.Code.UNAVAILABLE, e));
                    return;
                }
                Map<String, Object> data;
                if (r.code == 404) {
                    data = null;
                } else if (r.code == 200) {
                    try {
                        JsonElement json = JsonParser.parseString(r.body);
                        if (!json.isJsonObject()) throw new IllegalStateException("not an object");
                        data = toMap(json.getAsJsonObject());
                    } catch (RuntimeException e) {
                        fail(new FirebaseFirestoreException("Unreadable document: " + r.body,
                                FirebaseFirestoreException.Code.INTERNAL, e));
                        return;
                    }
                } else {
                    fail(new FirebaseFirestoreException("HTTP " + r.code + " " + r.body,
                            r.code == 401 ? FirebaseFirestoreException.Code.UNAUTHENTICATED
                                    : r.code == 403 ? FirebaseFirestoreException.Code.PERMISSION_DENIED
                                    : FirebaseFirestoreException.Code.UNAVAILABLE));
                    return;
                }
                synchronized (this) {
                    if (delivered && Objects.equals(data, last)) return;
                    delivered = true;
                    last = data;
                }
                DocumentSnapshot snapshot = new DocumentSnapshot(id, data);
                StandInBackend.onMain(() -> {
                    if (!stopped) listener.onEvent(snapshot, null);
                });
            } finally {
                synchronized (this) {
                    busy = false;
                }
            }
        }

        private void fail(FirebaseFirestoreException e) {
            if (stopped) return;
            stop();
            StandInBackend.onMain(() -> listener.onEvent(null, e));
        }
    }

    private static Map<String, Object> toMap(JsonObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) m.put(e.getKey(), toJava(e.getValue()));
        return m;
    }

    private static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) return toMap(e.getAsJsonObject());
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            List<Object> l = new ArrayList<>(a.size());
            for (JsonElement x : a) l.add(toJava(x));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        BigDecimal d = p.getAsBigDecimal();
        try {
            // A whole-valued JSON number such as 2.0 comes back as Long 2 here, where Firestore
            // keeps a double field a Double. A number outside the long range, such as 1e19,
            // becomes a Double.
            return d.longValueExact();
        } catch (ArithmeticException notWhole) {
            return d.doubleValue();
        }
    }
}
