// Stand-in for Firebase Cloud Messaging's incoming message (see FirebaseMessaging): its data
// map and, for a message shown to the user, its notification part.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The part shown to the user, null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /** The title and text shown to the user; the app only checks that there is one. */
    public static class Notification {
    }
}
