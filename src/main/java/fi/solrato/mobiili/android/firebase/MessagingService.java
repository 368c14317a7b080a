package fi.solrato.mobiili.android.firebase;

import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import push.PushRegistrar;

/**
 * Receives Firebase messages and forwards them to the app's EventQueue, and refreshes push
 * registration through PushRegistrar when a new token arrives.
 */
public class MessagingService extends FirebaseMessagingService {

    private static void postEvent(IncomingMessageEvent event) {
        PoTeApp.getSingleton(EventQueue.class).dispatch(event);
    }

    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Messages without a notification are dropped without any event being posted.
        if (message.getNotification() != null) {
            // Either value is null when the data map has no such key.
            IncomingMessageEvent evt = new IncomingMessageEvent(message.getData().get("event"), message.getData().get("id"));
            // Posted to the main looper so that EventQueue listeners run on the UI thread rather
            // than the messaging service's thread.
            new Handler(getMainLooper()).post(() -> postEvent(evt));
        }
    }

    @Override
    public void onNewToken(String token) {
        PushRegistrar.refresh();
    }

    /**
     * Class for broadcasting a message to the queue associated with PoTeApp.
     */
    public static class IncomingMessageEvent implements EventQueue.Event {
        private String event;
        private String id;

        IncomingMessageEvent(String event, String id) {
            this.event = event;
            this.id = id;
        }

        public String getId() { return this.id; }
        public String getEvent() { return this.event; }
    }

}
