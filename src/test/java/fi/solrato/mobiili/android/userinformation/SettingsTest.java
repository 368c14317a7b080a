/*
 * Robolectric tests of the screens reached from the home page's menu: help, usage terms, language
 * choice, PIN change, fingerprint login and insurance terms. registered sets up a logged-in user
 * with a registered device and a stored PIN. openFromHome clicks a menu entry on a fresh
 * MainActivity, checks which screen the started intent targets and builds that screen from the
 * same intent. Server-side state lives in static members of HomeApi, DevicesApi and ProfileApi, so
 * the @After method resets the messages of the day and the online state that single tests change.
 */
package fi.solrato.mobiili.android.userinformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import fi.solrato.mobiili.android.AppTest;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.frontpage.HelpActivity;
import fi.solrato.mobiili.android.main.MainActivity;
import fi.solrato.mobiili.android.main.MotdActivity;
import fi.solrato.mobiili.android.main.NotificationActivity;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.main.requests.Motds;
import fi.solrato.mobiili.android.session.Session;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.util.KeyStoreCrypto;
import app.util.PrefsStore;

import stubs.server.Account;
import stubs.server.DevicesApi;
import stubs.server.HomeApi;
import stubs.server.ProfileApi;

public class SettingsTest extends AppTest {
    /**
     * Set by registered. openFromHome registers only while this is null, so a test that registered
     * first keeps the same account. JUnit makes a new instance for each test, so every test starts
     * with null.
     */
    private Account account;
    /**
     * The id DevicesApi gave the registered device, used to check that a wipe after wrong PINs
     * unregisters it.
     */
    private String deviceId;

    @After
    public void noMessagesOfTheDay() {
        HomeApi.motds.clear();
        // switchTurnsBackWhenTheUpdateFails leaves the app offline; going back online keeps the
        // requests of later tests from failing.
        setOnline(true);
    }

    /** A logged-in user registered on this device with PIN 1234, who has seen the home page's info. */
    private void registered() {
        account = logIn();
        deviceId = DevicesApi.addDevice(account);
        PrefsStore.putString("pt.la.deviceId", deviceId);
        PrefsStore.putInt("la.fl", 3);
        // Encrypts the username and password under PIN 1234. As
        // pinIsChangedAfterTheOldOneAndTheNewOneTwice shows, decryptCredential with the right PIN
        // returns them as username@password and with another PIN returns null.
        KeyStoreCrypto.saveLogin(PoTeApp.getAppContext(), "1234", account.username, account.password);
        PrefsStore.putBoolean(NotificationActivity.NOTIFICATION_INFO_SHOWN_KEY, true);
    }

    /** Chooses the home page's menu entry and starts the screen it opens. */
    private <T extends Activity> ActivityController<T> openFromHome(int entry, Class<T> screen) {
        if (account == null) {
            registered();
        }
        // A new home page on each call, so the intent read next is the one this click started.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(entry);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Fails the test if the entry opened another screen than the expected one.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the started intent keeps any extras the home page put in it.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void helpCallsTheClinicOnlyWithAReadySim() {
        HelpActivity noSim = openFromHome(R.id.main_help, HelpActivity.class).get();
        assertTrue(text(noSim, R.id.message).startsWith("Help"));
        // Without the telephony feature the call button starts nothing.
        noSim.findViewById(R.id.callButton).performClick();
        assertNull(shadowOf(noSim).getNextStartedActivity());

        // With telephony present and a ready SIM, the same button opens the dialer on the clinic's
        // number: a dial intent, not a direct call.
        shadowOf(PoTeApp.getAppContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(PoTeApp.getAppContext().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        HelpActivity withSim = openFromHome(R.id.main_help, HelpActivity.class).get();
        withSim.findViewById(R.id.callButton).performClick();
        Intent dial = shadowOf(withSim).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+3580000000"), dial.getData());
    }

    @Test
    public void usageTermsShowTextsVersionAndLicences() {
        UsageTermsActivity terms = openFromHome(R.id.main_usage_terms, UsageTermsActivity.class).get();

        assertEquals("2.5", text(terms, R.id.version));
        assertTrue(text(terms, R.id.registerDetails5).contains("kept 12 months"));
        // The open-source link starts Play services' licence list screen.
        terms.findViewById(R.id.openSourceDetails).performClick();
        Intent licences = shadowOf(terms).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
    }

    /** From the home page's menu, chooses the language and goes back to the home page. */
    private ChangeLanguageActivity chooseLanguage(ActivityController<MainActivity> home, int button) {
        shadowOf(home.get()).clickMenuItem(R.id.main_language);
        ActivityController<ChangeLanguageActivity> controller = Robolectric.buildActivity(ChangeLanguageActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        // The home page is paused and stopped as when the language screen covers it, so restart
        // and resume below take it through the lifecycle of a user's return.
        home.pause().stop();
        controller.get().findViewById(button).performClick();
        // The language screen is finished and destroyed before the home page comes back, in the
        // order Android uses when a user leaves a screen.
        controller.get().finish();
        controller.pause().stop().destroy();
        home.restart().resume();
        // Runs the work the home page posted on resume before the caller checks its texts.
        shadowOf(Looper.getMainLooper()).idle();
        // The destroyed screen is returned so callers can still read the texts and title it
        // showed.
        return controller.get();
    }

    @Test
    public void chosenLanguageShowsTheAppInItAndIsAskedForAfterTheSessionEnds() {
        // The message of the day has one text per language, so requesting it after the change
        // shows which language the app asks for.
        HomeApi.motds.add(new HomeApi.Motd("m1", 0, Map.of("fi", "Tervetuloa", "sv", "Välkommen", "en", "Welcome")));
        PrefsStore.putObject(MotdActivity.MOTDS_SHOWN_KEY, List.of("m1"));
        registered();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Session session = PoTeApp.getSingleton(Session.class);
        // The access token is copied as text before the change so it can be looked up on the
        // server and compared afterwards.
        String token = new String(session.getAccessToken());

        ChangeLanguageActivity screen = chooseLanguage(home, R.id.lc_fi_button);
        assertEquals("Sovelluksen kieli", text(screen, R.id.lc_language_info));
        // Choosing a language ends the session: the server no longer maps the old token to an
        // account, and the session holds a new token.
        waitUntil(() -> server.tokenAccount(token) == null);
        List<?> motds = (List<?>) await(PoTeApp.getSingleton(Motds.class).requestMotds());
        assertEquals("Tervetuloa", ((Motds.Motd) motds.get(0)).getText());
        assertNotEquals(token, new String(session.getAccessToken()));
        // The home page greeting switches to Finnish once the new session has loaded it.
        waitUntil(() -> text(home.get(), R.id.chat_prompt_hello).equals("Hei Maija!"));
        assertEquals("Aloita keskustelu klinikan kanssa", text(home.get(), R.id.chat_prompt_button));
        shadowOf(home.get()).clickMenuItem(R.id.main_own_details);
        OwnInfoEditActivity details = Robolectric.buildActivity(OwnInfoEditActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        // Screens opened after the change show Finnish texts too.
        assertEquals("Kirjaudu ulos ja poista tietoni", text(details, R.id.logoutButton));

        // turning the device: the system's configuration reaches the app, then the home page is re-created
        RuntimeEnvironment.setQualifiers("+land");
        RuntimeEnvironment.getApplication().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        home.recreate();
        // After re-creation the home page still shows Finnish, so the choice survives the
        // configuration change.
        waitUntil(() -> text(home.get(), R.id.chat_prompt_hello).equals("Hei Maija!"));

        // the screen opened in Finnish has its title in Finnish too
        assertEquals("Kieli", chooseLanguage(home, R.id.lc_en_button).getTitle().toString());
        // Choosing English then switches the home page's texts back.
        waitUntil(() -> text(home.get(), R.id.chat_prompt_hello).equals("Hello Maija!"));
        assertEquals("Start a chat with the clinic", text(home.get(), R.id.chat_prompt_button));
    }

    @Test
    public void pinIsChangedAfterTheOldOneAndTheNewOneTwice() {
        ChangePinActivity screen = openFromHome(R.id.main_pin, ChangePinActivity.class).get();

        // Traced steps: 1234 is the old PIN, so the heading asks for a new one. 5678 then 5679 do
        // not match, so it asks for a new PIN again. 5678 then 5678 match, and the screen
        // finishes.
        typePin(screen.findViewById(R.id.cp_pin_entry), "1234");
        assertEquals(screen.getString(R.string.cp_info_new_pin), text(screen, R.id.cp_heading));
        typePin(screen.findViewById(R.id.cp_pin_entry), "5678");
        typePin(screen.findViewById(R.id.cp_pin_entry), "5679");
        assertEquals(screen.getString(R.string.cp_info_new_pin), text(screen, R.id.cp_heading));
        typePin(screen.findViewById(R.id.cp_pin_entry), "5678");
        assertEquals(screen.getString(R.string.cp_info_repeat_pin), text(screen, R.id.cp_heading));
        typePin(screen.findViewById(R.id.cp_pin_entry), "5678");

        assertTrue(screen.isFinishing());
        // The credentials are encrypted again under the new PIN, and the old PIN no longer
        // decrypts them.
        assertEquals(account.username + "@" + account.password, KeyStoreCrypto.decryptCredential("5678"));
        assertNull(KeyStoreCrypto.decryptCredential("1234"));
    }

    @Test
    public void wrongOldPinCountsDownAndTheLastWipes() {
        ChangePinActivity screen = openFromHome(R.id.main_pin, ChangePinActivity.class).get();

        // wrongPin gives a PIN other than the stored one. The first miss reports 2 attempts left,
        // so the third wrong entry is the last.
        String wrong = wrongPin();
        typePin(screen.findViewById(R.id.cp_pin_entry), wrong);
        assertEquals("Incorrect PIN, 2 attempts left", text(screen, R.id.cp_heading));
        typePin(screen.findViewById(R.id.cp_pin_entry), wrong);
        typePin(screen.findViewById(R.id.cp_pin_entry), wrong);

        // After the last miss the screen closes, the device is removed on the server, and the
        // registration flag and the session are cleared.
        assertTrue(screen.isFinishing());
        waitUntil(() -> !DevicesApi.isRegistered(deviceId));
        assertFalse(PrefsStore.getBooleanPref("registration_done_2"));
        assertFalse(PoTeApp.getSingleton(Session.class).isLoggedIn());
    }

    @Test
    public void pinEnablesFingerprintLogin() {
        // Fingerprint login needs sensor hardware, at least one enrolled fingerprint and a secure
        // lock screen; all three are set before the screen opens.
        ShadowFingerprintManager sensor = Shadow.extract(PoTeApp.getAppContext().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(PoTeApp.getAppContext().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        FingerprintPostEnableActivity screen = openFromHome(R.id.main_fingerprint, FingerprintPostEnableActivity.class).get();

        // Entering the stored PIN 1234 turns fingerprint login on and closes the screen.
        typePin(screen.findViewById(R.id.pin_view), "1234");

        assertTrue(screen.isFinishing());
        assertTrue(KeyStoreCrypto.isFingerprintLoginEnabled(screen, true));
    }

    /** The insurance terms screen of a user who has accepted them, once the switch shows that. */
    private Switch acceptedTermsSwitch() {
        registered();
        // Marks the terms as accepted on the server before the screen loads them; waiting until
        // the switch is checked means the load has finished.
        ProfileApi.approvals(account.id).put("INSURANCE_TERMS", true);
        Switch toggle = openFromHome(R.id.main_insurance, InsuranceDetailsActivity.class).get().findViewById(R.id.insurance_details_toggle);
        waitUntil(toggle::isChecked);
        return toggle;
    }

    @Test
    public void insuranceTermsAreWithdrawnWithTheSwitch() {
        Switch toggle = acceptedTermsSwitch();

        // Clicking the checked switch withdraws the acceptance, and the server value turns false.
        toggle.performClick();

        waitUntil(() -> !ProfileApi.approvals(account.id).get("INSURANCE_TERMS"));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void switchTurnsBackWhenTheUpdateFails() {
        Switch toggle = acceptedTermsSwitch();
        // With the app offline the update fails: the switch ends up checked again and the server
        // keeps true.
        setOnline(false);

        toggle.performClick();

        waitUntil(toggle::isChecked);
        assertTrue(ProfileApi.approvals(account.id).get("INSURANCE_TERMS"));
    }
}
