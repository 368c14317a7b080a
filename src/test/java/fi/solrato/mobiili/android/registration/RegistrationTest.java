/*
 * Tests the registration flow: accepting the terms, the bank list and its retry, signing in at a
 * bank through the WebView redirect, choosing a PIN with fingerprint login, and the hidden review
 * registration. Each step builds the next activity from the intent the previous one started, so
 * the chain runs in the app's own order. The helpers find views by text, drive the bank sign-in
 * and the review dialog, and enroll a fingerprint. Results are checked in PrefsStore,
 * KeyStoreCrypto, Session, UserRegistrationData and the test server's account data.
 */
package fi.solrato.mobiili.android.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fi.solrato.mobiili.android.AppTest;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.firebase.requests.SendToken;
import fi.solrato.mobiili.android.login.LoginActivity;
import fi.solrato.mobiili.android.main.MainActivity;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.registration.requests.UserRegistrationData;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.CmdError;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.util.KeyStoreCrypto;
import app.util.PrefsStore;

import stubs.server.Account;
import stubs.server.DevicesApi;

public class RegistrationTest extends AppTest {

    /** The first view in the window that shows the text. */
    private static View withText(Activity activity, int text) {
        // Breadth-first search from the decor view, using the growing list as a queue. The text is
        // compared with contentEquals because getText returns a CharSequence. Null means no match
        // yet, which lets waitUntil poll on it.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof TextView && activity.getString(text).contentEquals(((TextView) v).getText())) {
                return v;
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        return null;
    }

    /** Picks the first bank, and signs in at the stand-in bank, following its page's redirect as the WebView would. */
    private static IsbFlowActivity signInAtBank(String redirectPath) throws Exception {
        BankSelectionActivity banks = Robolectric.buildActivity(BankSelectionActivity.class).setup().get();
        // The bank buttons become visible only after the list has loaded.
        waitUntil(() -> banks.findViewById(R.id.bankButton1).getVisibility() == View.VISIBLE);
        banks.findViewById(R.id.bankButton1).performClick();
        IsbFlowActivity activity = Robolectric.buildActivity(IsbFlowActivity.class, nextStarted(banks)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The page is fetched directly with redirects turned off, so its Location header gives the
        // callback URL that the WebView would follow.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        assertTrue(redirect.contains("/potedigi-api?code="));
        // The callback, or the same URL with everything from "/potedigi-api" replaced by
        // redirectPath, is handed to the activity's WebViewClient, the way the activity receives
        // the bank's answer.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                redirectPath == null ? redirect : redirect.replaceFirst("/potedigi-api.*", redirectPath));
        return activity;
    }

    private static void enrollFingerprint() {
        // A detected sensor, one enrolled fingerprint and a secure keyguard together make
        // fingerprint login available during PIN choice, which matchingPinsRegisterAndLogIn
        // checks.
        FingerprintManager fingerprints = PoTeApp.getAppContext().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(PoTeApp.getAppContext().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    @Test
    public void acceptingTermsOpensBankSelection() {
        TermsOfServiceActivity activity = Robolectric.buildActivity(TermsOfServiceActivity.class).setup().get();

        // Accepting starts bank selection and finishes the terms screen.
        activity.findViewById(R.id.adoptButton).performClick();

        assertEquals(BankSelectionActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bankLogoOpensBankSignIn() {
        BankSelectionActivity activity = Robolectric.buildActivity(BankSelectionActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.bankButton1).getVisibility() == View.VISIBLE);

        // The fourth button is shown and the fifth stays gone, so the number of buttons shown
        // follows the loaded bank list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bankButton4).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bankButton5).getVisibility());
        activity.findViewById(R.id.bankButton3).performClick();

        // The clicked bank's provider id is passed to the sign-in screen as the "provider_id"
        // extra.
        assertEquals("danske", nextStarted(activity).getStringExtra("provider_id"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void svgBankLogosAreDecodedThroughTheAppsGlideModule() {
        BankSelectionActivity activity = Robolectric.buildActivity(BankSelectionActivity.class).setup().get();
        ImageButton logo = activity.findViewById(R.id.bankButton4);

        waitUntil(() -> logo.getDrawable() instanceof PictureDrawable);
    }

    @Test
    public void failedBankListCanBeRetried() {
        // Offline, the bank list fails to load and the failure text appears; after going back
        // online, the retry button loads the list.
        setOnline(false);
        BankSelectionActivity activity = Robolectric.buildActivity(BankSelectionActivity.class).setup().get();
        waitUntil(() -> withText(activity, R.string.registration_isbBanksLoadFailed) != null);

        setOnline(true);
        withText(activity, R.string.retry).performClick();

        waitUntil(() -> activity.findViewById(R.id.bankButton1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void bankRedirectCreatesUserAndOpensPinChoice() throws Exception {
        // A successful redirect stores the new user in UserRegistrationData, gives it the same
        // password as the server's account, and registers the device.
        IsbFlowActivity activity = signInAtBank(null);

        assertEquals(ChoosePinActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        UserRegistrationData registration = PoTeApp.getSingleton(UserRegistrationData.class);
        assertEquals("Matti", registration.getUser().getFirstName());
        assertEquals(registration.getPassword(), server.account(registration.getUsername()).password);
        assertTrue(DevicesApi.isRegistered(registration.getDevice().getDeviceId()));
    }

    @Test
    public void errorRedirectClosesBankSignIn() throws Exception {
        IsbFlowActivity activity = signInAtBank("/potedigi-api?error=access_denied");

        waitUntil(activity::isFinishing);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void matchingPinsRegisterAndLogIn() throws Exception {
        Intent choosePin = nextStarted(signInAtBank(null));
        UserRegistrationData registration = PoTeApp.getSingleton(UserRegistrationData.class);
        // Enrolled before ChoosePinActivity is built, so the sensor is ready when the activity
        // starts.
        enrollFingerprint();
        ChoosePinActivity activity = Robolectric.buildActivity(ChoosePinActivity.class, choosePin).setup().get();

        // The first entry switches the prompt to the confirmation prompt. After the matching
        // second entry, the dialog shown is accepted, and the test later finds fingerprint login
        // enabled.
        typePin(activity.findViewById(R.id.pinInput), "1234");
        assertEquals(activity.getString(R.string.choosePIN_prompt2), ((TextView) activity.findViewById(R.id.prompt)).getText().toString());
        typePin(activity.findViewById(R.id.pinInput), "1234");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        Intent main = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The push token is sent after login, so the wait ensures the session checks run after it.
        waitUntil(() -> server.pushToken(server.account(registration.getUsername())) != null);
        Session session = PoTeApp.getSingleton(Session.class);
        assertTrue(session.isLoggedIn());
        assertEquals("Matti", session.getFirstName());
        assertTrue(PrefsStore.getBooleanPref("registration_done_2"));
        assertEquals(registration.getDevice().getDeviceId(), PrefsStore.getStringPref("pt.la.deviceId"));
        // The credentials are stored as "username@password", encrypted under the chosen PIN.
        assertEquals(registration.getUsername() + "@" + registration.getPassword(), KeyStoreCrypto.decryptCredential("1234"));
        assertTrue(KeyStoreCrypto.isFingerprintLoginEnabled(activity, true));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("Hello Matti!", ((TextView) home.findViewById(R.id.chat_prompt_hello)).getText().toString());
        // a lost token is renewed with the registered credentials, so the session goes on
        server.expireAllTokens();
        assertFalse(await(PoTeApp.getSingleton(SendToken.class).submit("push-1")) instanceof CmdError);
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void mismatchedPinIsAskedAgain() {
        // Built without an intent; two different entries show the mismatch message and keep the
        // confirmation prompt.
        ChoosePinActivity activity = Robolectric.buildActivity(ChoosePinActivity.class).setup().get();

        typePin(activity.findViewById(R.id.pinInput), "1234");
        typePin(activity.findViewById(R.id.pinInput), "4321");

        waitUntil(() -> withText(activity, R.string.registration_pinMismatch) != null);
        assertEquals(activity.getString(R.string.choosePIN_prompt2), ((TextView) activity.findViewById(R.id.prompt)).getText().toString());
        assertFalse(PrefsStore.getBooleanPref("registration_done_2"));
    }

    /** Holds the hidden button for seven seconds and enters the credentials. */
    private static TermsOfServiceActivity reviewRegister(String username, String password) {
        TermsOfServiceActivity activity = Robolectric.buildActivity(TermsOfServiceActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the button stays held until the dialog appears.
        activity.findViewById(R.id.skipRegistrationButton).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        // The fields are found through the parent of the focused EditText; the first child takes
        // the username and the second the password.
        ViewGroup form = (ViewGroup) ((EditText) dialog.getCurrentFocus()).getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            fields.add((EditText) form.getChildAt(i));
        }
        fields.get(0).setText(username);
        fields.get(1).setText(password);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void reviewRegistrationSavesLoginUnderFixedPin() {
        // An account that exists on the server, so the review login succeeds; its credentials are
        // saved under the PIN "0000", review mode is turned on, and the login screen follows.
        Account account = server.createAccount("Reviewer", "Store");

        TermsOfServiceActivity activity = reviewRegister(account.username, account.password);

        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(account.username + "@" + account.password, KeyStoreCrypto.decryptCredential("0000"));
        assertTrue(PoTeApp.isReviewMode());
    }

    @Test
    public void cancelledHoldOpensNoDialog() throws InterruptedException {
        TermsOfServiceActivity activity = Robolectric.buildActivity(TermsOfServiceActivity.class).setup().get();
        View button = activity.findViewById(R.id.skipRegistrationButton);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The hold is cancelled 100 ms after it starts. The 7.5 s sleep outlasts the seven-second
        // hold, and idling then runs anything due, so no dialog appears.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_CANCEL, 0, 0, 0));

        Thread.sleep(7500);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void reviewRegistrationWithWrongCredentialsIsWiped() {
        // Credentials the server refuses lead back to MainActivity, with the registration flag
        // unset and nothing stored under "0000".
        TermsOfServiceActivity activity = reviewRegister("nobody", "wrong");

        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertFalse(PrefsStore.getBooleanPref("registration_done_2"));
        assertNull(KeyStoreCrypto.decryptCredential("0000"));
    }
}
