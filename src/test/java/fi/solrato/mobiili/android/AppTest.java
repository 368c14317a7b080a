/*
 * Shared JUnit base that runs the app under Robolectric against the local stub backend. Before
 * each test it sets the agent, starts the server, installs the keystore provider and wipes stored
 * keys and preferences. After each test it cancels in-flight HTTP calls. Subclasses use the
 * helpers to run the main looper until a condition holds, catch started screens, toggle
 * connectivity, type PINs, await request results and log a new account in.
 */
package fi.solrato.mobiili.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.util.KeyStoreCrypto;
import app.util.PrefsStore;

import fi.solrato.mobiili.android.login.requests.GetAccessToken;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.network.RequestManager;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.model.OperationCacheEntry;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.keystore.SoftKeyStore;
import stubs.server.Account;
import stubs.server.StubServer;

/**
 * Base of the app's tests: the app runs under Robolectric against the local replacement backend.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {
    /** Keeps the backend outside Robolectric's sandboxes, so one server serves every sandbox. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Classes in stubs.server are left to the parent class loader instead of Robolectric's
            // instrumenting one, so their static state is shared by every sandbox.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("stubs.server").build();
        }
    }

    protected StubServer server;

    @Before
    public void startBackend() {
        // set on every device, but not on the JVM
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        // The server handle returned here lets tests create accounts and inspect what the app
        // sent.
        server = StubServer.start();
        server.setMinimumVersion("0");
        AndroidKeyStoreProvider.install();
        // With keys and preferences cleared, no saved login, PIN or registration flag carries over
        // from an earlier test.
        SoftKeyStore.clear();
        PrefsStore.getPreferences().edit().clear().commit();
    }

    /** Ends the requests still in flight, so their answers can't reach the next test's app. */
    @After
    public void cancelRequests() throws ReflectiveOperationException {
        // The client field is private, so it is read by reflection. cancelAll on the OkHttp
        // dispatcher cancels both queued and running calls.
        Field client = RequestManager.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        ((OkHttpClient) client.get(PoTeApp.getSharedData().getRequestManager())).dispatcher().cancelAll();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // Each round runs the main looper's pending tasks, then sleeps 10 ms so background threads
        // can make progress.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The condition is checked once more after the loop, so one that turns true right at the
        // deadline still passes; otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for the next screen the app starts. */
    protected static Intent nextStarted(Activity activity) {
        // Polling uses peek and leaves the intent in place. getNext then takes it, so a later call
        // waits for the following screen.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Connects or disconnects every network of the device. */
    protected static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) PoTeApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            // Each network keeps its type, with subtype 0 and available true. The detailed state
            // and the plain state both follow the flag.
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, true, state));
        }
    }

    /** Types the digits into a PIN view as the keyboard does. */
    protected static void typePin(View pinView, String digits) {
        for (char c : digits.toCharArray()) {
            // Digit key codes are consecutive, so '7' gives KEYCODE_0 + 7, the code of key 7. Only
            // key-down events are sent.
            pinView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
        }
    }

    /**
     * A wrong PIN that the stored login does not decrypt with at all. Now and then a wrong PIN
     * decrypts to garbage with an '@', which the app tries as credentials instead of counting it.
     */
    protected static String wrongPin() {
        // Counts down from 9999 and returns the first PIN that decrypts to null. For example, if
        // 9999 happens to decrypt, 9998 is tried next.
        for (int pin = 9999; ; pin--) {
            if (KeyStoreCrypto.decryptCredential(String.valueOf(pin)) == null) {
                return String.valueOf(pin);
            }
        }
    }

    /** Waits for the entry's value (a CmdError when the request failed). */
    protected static Object await(OperationCacheEntry entry) {
        // One-element arrays let the anonymous listener store values that this method reads after
        // waiting.
        Object[] result = new Object[1];
        boolean[] done = new boolean[1];
        // Both callbacks set done, so a failure returns its error instead of running into the 10 s
        // timeout.
        entry.subscribe(new operation.ResultListener<Object>() {
            @Override
            public void onSuccess(Object value) {
                result[0] = value;
                done[0] = true;
            }

            @Override
            public void onError(fi.solrato.mobiili.android.util.CmdError error) {
                result[0] = error;
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
        return result[0];
    }

    /** A new registered user, logged in as the app does after a PIN login. */
    protected Account logIn() {
        Account account = server.createAccount("Maija", "Meikäläinen");
        // If the login fails, await returns a CmdError and this cast throws ClassCastException.
        GetAccessToken.Token token = (GetAccessToken.Token) await(
                PoTeApp.getSingleton(GetAccessToken.class).loginWithPassword(account.username, account.password));
        Session session = PoTeApp.getSingleton(Session.class);
        // The token, names and credentials are stored before markLoggedIn, so the session is
        // complete by the time it counts as logged in.
        session.setAccessToken(token.getAccessToken().getBytes(), token.getUserId());
        session.setName(token.getFirstName(), token.getLastName());
        session.setCredentials(account.username, account.password);
        session.markLoggedIn();
        PrefsStore.putBoolean("registration_done_2", true);
        return account;
    }
}
