// Stand-in for Firebase Cloud Messaging's service (see FirebaseMessaging): the base of the
// app's push message receiver, with the callbacks the app overrides. Nothing delivers messages
// here; a test calls the callbacks as the push service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    /** Called when the push service gives this app instance a new token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
