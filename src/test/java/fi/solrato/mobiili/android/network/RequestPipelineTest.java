/*
 * Tests how requests pass through the app's network pipeline against the test server. Results are
 * delivered on the main thread, and an expired token is refreshed with the session's credentials
 * before the request is retried. A failed refresh or a forbidden answer ends the session, a
 * too-old app version fails requests and opens the update screen, and offline requests fail as
 * network errors. Each test sends a request through a PoTeApp singleton, waits with AppTest's
 * await or waitUntil, and then checks the result type and the Session state.
 */
package fi.solrato.mobiili.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import fi.solrato.mobiili.android.AppTest;
import fi.solrato.mobiili.android.firebase.requests.SendToken;
import fi.solrato.mobiili.android.login.requests.GetAccessToken;
import fi.solrato.mobiili.android.main.MainActivity;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.main.VersionTooOldActivity;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.CmdError;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.Account;

public class RequestPipelineTest extends AppTest {

    @Test
    public void resultComesBackFromServerOnMainThread() {
        // One-element arrays let the anonymous callback hand its thread and result to the test;
        // the thread is stored first, so it is set once the wait on the token ends.
        Thread[] deliveredOn = new Thread[1];
        Object[] token = new Object[1];
        PoTeApp.getSingleton(GetAccessToken.class).loginWithClientCredentials()
                .subscribe(new operation.ResultCallback<GetAccessToken.Token>() {
                    @Override
                    public void onSuccess(GetAccessToken.Token result) {
                        deliveredOn[0] = Thread.currentThread();
                        token[0] = result;
                    }
                });
        waitUntil(() -> token[0] != null);
        assertSame(Looper.getMainLooper().getThread(), deliveredOn[0]);
        assertNotNull(((GetAccessToken.Token) token[0]).getAccessToken());
    }

    @Test
    public void expiredTokenIsRefreshedAndRequestRetried() {
        Account account = logIn();
        Session session = PoTeApp.getSingleton(Session.class);
        // Kept as a separate String so it can be compared with the key that the refresh installs.
        String oldKey = new String(session.getAccessToken());
        // The server now rejects every token, so SendToken's first attempt fails and a refresh is
        // needed.
        server.expireAllTokens();

        Object result = await(PoTeApp.getSingleton(SendToken.class).submit("push-1"));

        assertFalse(result instanceof CmdError);
        // The push token reached the server, which shows that the request was retried after the
        // refresh.
        assertEquals("push-1", server.pushToken(account));
        assertNotEquals(oldKey, new String(session.getAccessToken()));
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void failedRefreshLogsOut() {
        logIn();
        server.expireAllTokens();
        // Credentials the server refuses, so the refresh after the rejected token fails.
        PoTeApp.getSingleton(Session.class).setCredentials("nobody", "wrong");

        Object result = await(PoTeApp.getSingleton(SendToken.class).submit("push-1"));

        assertTrue(result instanceof CmdError);
        assertFalse(PoTeApp.getSingleton(Session.class).isLoggedIn());
    }

    @Test
    public void forbiddenLogsOutSilently() {
        Account account = logIn();
        // A disabled account makes the server refuse the request; the error is silent and the
        // session ends.
        account.disabled = true;

        CmdError error = (CmdError) await(PoTeApp.getSingleton(SendToken.class).submit("push-1"));

        assertEquals(CmdError.ErrorType.ERROR_SILENT, error.getErrorType());
        assertFalse(PoTeApp.getSingleton(Session.class).isLoggedIn());
    }

    @Test
    public void tooOldVersionFailsRequestsAndOpensUpdateScreen() {
        // A minimum version above the app's makes even the client-credentials login fail silently,
        // and the open MainActivity is replaced by VersionTooOldActivity.
        server.setMinimumVersion("99");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        CmdError error = (CmdError) await(PoTeApp.getSingleton(GetAccessToken.class).loginWithClientCredentials());

        assertEquals(CmdError.ErrorType.ERROR_SILENT, error.getErrorType());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VersionTooOldActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineRequestFailsWithSilentNetworkError() {
        // Offline, the request fails with a network error type and the silent status code.
        setOnline(false);

        CmdError error = (CmdError) await(PoTeApp.getSingleton(GetAccessToken.class).loginWithClientCredentials());

        assertEquals(CmdError.ErrorType.ERROR_NETWORK, error.getErrorType());
        assertEquals(CmdError.SILENT_CODE, error.getStatusCode());
    }

    @Test
    public void offlineRequestStartsNoTokenRefresh() throws InterruptedException {
        logIn();
        Session session = PoTeApp.getSingleton(Session.class);
        // the key was dropped, and a refresh with these credentials would be refused
        session.setAccessToken(null, session.getUserId());
        session.setCredentials("nobody", "wrong");
        setOnline(false);

        assertTrue(await(PoTeApp.getSingleton(SendToken.class).submit("push-1")) instanceof CmdError);
        // The real sleep followed by idling gives any background refresh time to run and post its
        // result. A refresh would be refused with these credentials and log the user out, so a
        // session that is still logged in shows that none started.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(session.isLoggedIn());
    }
}
