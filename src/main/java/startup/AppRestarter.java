/*
 * Reset run after registration: resets the registration data singleton, removes the session-scoped
 * singletons, then sends the push token. The push refresh runs last and only acts if the session
 * still reports a login.
 */
package startup;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.registration.requests.UserRegistrationData;
import fi.solrato.mobiili.android.session.Session;

import push.PushRegistrar;

/**
 * Starts the app's state afresh once a user has registered: the registration data, which holds
 * the password, and the models used with the registration's client token are dropped; the new
 * login stays, and its push token is sent as a login's is.
 */
public final class AppRestarter {

    public static void restart() {
        PoTeApp.resetSingleton(UserRegistrationData.class);
        PoTeApp.removeSingleton(Session.SessionScoped.class);
        PushRegistrar.refresh();
    }
}
