package push;

import com.google.firebase.messaging.FirebaseMessaging;

import fi.solrato.mobiili.android.firebase.requests.SendToken;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;

/**
 * Keeps the server's push registration of this device current: sends the push token for the
 * logged-in user.
 */
public final class PushRegistrar {

    public static void refresh() {
        // Nothing is sent while logged out. The token is fetched asynchronously and sent only on
        // success, so a failed token fetch sends nothing.
        if (PoTeApp.getSingleton(Session.class).isLoggedIn()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> PoTeApp.getSingleton(SendToken.class).submit(token));
        }
    }
}
