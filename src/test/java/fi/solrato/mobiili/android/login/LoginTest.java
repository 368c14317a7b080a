/*
 * Robolectric tests of the login screen and of how a session ends. Each test prepares the stub
 * server and local storage, then builds LoginActivity or other screens. It drives them with PIN
 * key events, fingerprint callbacks, clicks, alarms or push messages. It then checks the next
 * screen started, the session state, the dialogs shown and what the server recorded. Helpers set
 * up a registered device and an enrolled sensor, find the latest dialog, and check that a
 * registration is wiped on both sides.
 */
package fi.solrato.mobiili.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import fi.solrato.mobiili.android.AppTest;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.firebase.MessagingService;
import fi.solrato.mobiili.android.frontpage.HelpActivity;
import fi.solrato.mobiili.android.main.MainActivity;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.registration.TermsOfServiceActivity;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.util.KeyStoreCrypto;
import app.util.PrefsStore;

import stubs.server.Account;
import stubs.server.DevicesApi;

public class LoginTest extends AppTest {
    private Account account;
    private String deviceId;

    /** A user registered as ChoosePinActivity leaves one, with PIN 1234; the saved password may be out of date. */
    private void registered(boolean passwordValid) {
        account = server.createAccount("Maija", "Meikäläinen");
        // The server's device id is also stored in preferences below, and assertWiped later checks
        // that the server dropped it.
        deviceId = DevicesApi.addDevice(account);
        PrefsStore.putInt("la.fl", 3);
        PrefsStore.putBoolean("registration_done_2", true);
        PrefsStore.putString("pt.la.deviceId", deviceId);
        // The credentials are encrypted under PIN 1234. With passwordValid false the stored
        // password is "outdated", so the PIN decrypts but the password does not match the account.
        KeyStoreCrypto.saveLogin(PoTeApp.getAppContext(), "1234", account.username, passwordValid ? account.password : "outdated");
    }

    private static ShadowFingerprintManager enrolledSensor() {
        ShadowFingerprintManager sensor = Shadow.extract(PoTeApp.getAppContext().getSystemService(FingerprintManager.class));
        // Together with the secure keyguard below, this gives detected hardware and one enrolled
        // fingerprint; the shadow is returned so tests can fire authentication results.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(PoTeApp.getAppContext().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return sensor;
    }

    private static AlertDialog dialogSaying(int message) {
        // Waits for any dialog, casts the latest one to AlertDialog and compares its message view
        // with the string resource.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(PoTeApp.getAppContext().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static String text(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The server no longer knows the device, and nothing of the registration is left here. */
    private void assertWiped() {
        // The server drops the device asynchronously, so that is waited for first. The local
        // checks follow once it is seen.
        waitUntil(() -> !DevicesApi.isRegistered(deviceId));
        assertFalse(PrefsStore.getBooleanPref("registration_done_2"));
        // Null for PIN 1234 shows that the saved login is gone, since it was saved under that PIN.
        assertNull(KeyStoreCrypto.decryptCredential("1234"));
    }

    @Test
    public void rightPinLogsInAndRegistersForPush() {
        registered(true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Four digits are typed and no confirm key is sent.
        typePin(activity.findViewById(R.id.pinInput), "1234");

        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        Session session = PoTeApp.getSingleton(Session.class);
        assertTrue(session.isLoggedIn());
        assertEquals("Maija", session.getFirstName());
        // Push registration follows the login asynchronously, so the token is waited for after the
        // screen change.
        waitUntil(() -> server.pushToken(account) != null);
    }

    @Test
    public void usernameWithAtSignLogsIn() {
        // This username contains '@'. Unlike registered, this setup stores no device id.
        account = server.createAccount("maija@example.com", "Maija", "Meikäläinen");
        PrefsStore.putInt("la.fl", 3);
        PrefsStore.putBoolean("registration_done_2", true);
        KeyStoreCrypto.saveLogin(PoTeApp.getAppContext(), "1234", account.username, account.password);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        typePin(activity.findViewById(R.id.pinInput), "1234");

        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void thirdWrongPinRemovesDeviceAndWipes() {
        registered(true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The key store yields nothing for this PIN, so each try counts as a wrong attempt.
        String wrong = wrongPin();
        typePin(activity.findViewById(R.id.pinInput), wrong);
        assertEquals(activity.getString(R.string.incorrect_pin), text(activity, R.id.statusText));
        // One wrong PIN after setup leaves this count, and the two more below end at the terms
        // screen.
        assertEquals("2 attempts left", text(activity, R.id.attemptsText));
        typePin(activity.findViewById(R.id.pinInput), wrong);
        typePin(activity.findViewById(R.id.pinInput), wrong);

        assertEquals(TermsOfServiceActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertWiped();
    }

    @Test
    public void rejectedPasswordWipesAndTellsSessionExpired() {
        registered(false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The PIN is right, so the stored login decrypts, but it holds the outdated password.
        typePin(activity.findViewById(R.id.pinInput), "1234");

        // Confirming the dialog continues to the main screen, and the registration is wiped as
        // after wrong PINs.
        dialogSaying(R.string.session_expired).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertWiped();
    }

    @Test
    public void removedDeviceFailsSessionCheck() {
        registered(true);
        // Replaces the stored device id with one the server never registered.
        PrefsStore.putString("pt.la.deviceId", "removed-device");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        typePin(activity.findViewById(R.id.pinInput), "1234");

        dialogSaying(R.string.authentication_failed);
        assertFalse(PoTeApp.getSingleton(Session.class).isLoggedIn());
        // This is checked right after the dialog appears: the failed check has started no other
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fingerprintLogsIn() {
        ShadowFingerprintManager sensor = enrolledSensor();
        KeyStoreCrypto.enableFingerprintLogin();
        registered(true);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        // With fingerprint login enabled and a sensor enrolled, the screen opens on the
        // fingerprint panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fingerprintPanel).getVisibility());
        // pausing stops the scan, and resuming starts it again
        controller.pause();
        // The shadow throws IllegalStateException when no authentication is pending.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        controller.resume();

        // This succeeds only because resume started a new scan.
        sensor.authenticationSucceeds();

        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(PoTeApp.getSingleton(Session.class).isLoggedIn());
    }

    @Test
    public void backSwitchesFromFingerprintToPin() {
        enrolledSensor();
        KeyStoreCrypto.enableFingerprintLogin();
        registered(true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Back on the fingerprint panel switches to PIN entry instead of leaving the screen.
        activity.onBackPressed();

        assertEquals(View.GONE, activity.findViewById(R.id.fingerprintPanel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pinInput).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logOutRemovesDeviceAndOpensTerms() {
        registered(true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.logoutButton).performClick();
        // The logout must be confirmed in this dialog before the device is removed.
        dialogSaying(R.string.log_out_all_prompt).getButton(Dialog.BUTTON_POSITIVE).performClick();

        assertEquals(TermsOfServiceActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertWiped();
    }

    @Test
    public void inactivityAlarmLogsOutAndClosesScreens() {
        logIn();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Two screens are open, so the test can check that a screen other than the main one is
        // closed too.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) PoTeApp.getAppContext().getSystemService(Context.ALARM_SERVICE));

        // Fires the alarm scheduled next, then idles the main looper so the work it posts runs.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(PoTeApp.getSingleton(Session.class).isLoggedIn());
        assertTrue(help.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void inactivityAlarmIsSetWithoutExactAlarmPermission() {
        logIn();
        // An alarm must be scheduled even without the exact-alarm permission. If none were,
        // peekNextScheduledAlarm would give null and firing it would fail.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) PoTeApp.getAppContext().getSystemService(Context.ALARM_SERVICE));

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(PoTeApp.getSingleton(Session.class).isLoggedIn());
    }

    @Test
    public void pushMessagePostsEventAndNewTokenIsSent() {
        Account account = logIn();
        List<EventQueue.Event> events = new ArrayList<>();
        // add returns true, so the listener records every event and always returns false.
        EventQueue.Listener listener = event -> events.add(event) && false;
        PoTeApp.getSingleton(EventQueue.class).addListener(listener);
        MessagingService service = Robolectric.setupService(MessagingService.class);

        // A message with an id and a notification is sent, then a silent data-only one.
        service.onMessageReceived(new RemoteMessage(Map.of("event", "message", "id", "c1"), new RemoteMessage.Notification()));
        service.onMessageReceived(new RemoteMessage(Map.of("event", "silent"), null));
        // The wait below checks only that some token reached the server, not this value.
        service.onNewToken("rotated");

        waitUntil(() -> server.pushToken(account) != null);
        // Only the first message becomes an event; the silent one posts none.
        assertEquals(1, events.size());
        assertEquals("c1", ((MessagingService.IncomingMessageEvent) events.get(0)).getId());
    }
}
