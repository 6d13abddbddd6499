// Stand-in for Firebase messaging, which can't be had here. A push message: its data map and, for
// a notification message, its title and body.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /** Builds a message (used by tests and by FirebaseMessagingService for an incoming intent). */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = Collections.unmodifiableMap(
                data == null ? new LinkedHashMap<>() : new LinkedHashMap<>(data));
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
