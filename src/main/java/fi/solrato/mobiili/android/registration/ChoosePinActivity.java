/*
 * Lets the user choose a four-digit PIN by entering it twice, then finishes registration using the
 * data stored in the UserRegistrationData singleton. PinStep records which entry is in progress.
 * onPinEntered moves to PIN2 once the first entry has four characters, and compares the two
 * entries once the second has four. When they match, confirmPinAndRegister may first offer
 * fingerprint login and then calls registerUser. registerUser logs in with the registration
 * password, stores the PIN-protected login and session data, and moves on to MainActivity. Back
 * during the second entry returns to the first; back during the first entry, or the toolbar arrow,
 * asks whether to quit.
 */
package fi.solrato.mobiili.android.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.login.requests.GetAccessToken;
import fi.solrato.mobiili.android.main.MainActivity;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.registration.requests.UserRegistrationData;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.CmdError;
import fi.solrato.mobiili.android.util.view.PinInputView;

import app.util.KeyStoreCrypto;
import app.util.PrefsStore;

import operation.ResultCallback;

import startup.AppRestarter;

import app.base.BaseActivity;

import prefs.UserPrefs;

public class ChoosePinActivity extends BaseActivity {

    private enum PinStep { PIN1, PIN2 }

    /**
     * Every new instance starts at the first entry; the step is not restored from saved state.
     */
    private PinStep pinStep = PinStep.PIN1;
    private PinInputView pinInput;
    private TextView promptView;

    /**
     * Holds the latest input of the first step even while it is shorter than four characters. It
     * is compared with secondPin only after the second entry reaches four.
     */
    private String firstPin = "";
    private String secondPin = "";


    @Override
    public boolean onSupportNavigateUp() {
        showExitDialog();
        return true;
    }


    @Override
    public void onBackPressed() {
        // Back during the second entry resets to the first step. firstPin is kept, but the next
        // first-step input overwrites it.
        if (pinStep == PinStep.PIN1) {
            showExitDialog();
        }
        else {
            pinStep = PinStep.PIN1;
            secondPin = "";
            promptView.setText(R.string.choosePIN_prompt);
            pinInput.clear();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_pin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_24dp);
        promptView = findViewById(R.id.prompt);
        pinInput = findViewById(R.id.pinInput);
        pinInput.setInputListener(pin -> onPinEntered(pin));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the PIN view asks for focus again after the app returns from
        // the background.
        pinInput.requestFocusDelayed();
    }


    private void onPinEntered(String pin) {
        if (pinStep == PinStep.PIN1) {
            firstPin = pin;
            // A partial input such as "12" is only stored, and the step stays at PIN1 until a
            // fourth digit arrives.
            if (pin.length() == 4) {
                pinStep = PinStep.PIN2;
                promptView.setText(R.string.choosePIN_prompt2);
                pinInput.clear();
            }
        }
        else {
            secondPin = pin;
            if (pin.length() == 4) {
                hideKeyboard(pinInput);
                // Example: 1234 followed by 1243 gives a mismatch, so the view shakes and clears
                // and a Snackbar appears. The step stays PIN2, so only the second entry is
                // repeated against the same firstPin.
                if (!secondPin.equals(firstPin)) {
                    pinInput.shake();
                    pinInput.clear();
                    Snackbar.make((View) promptView.getParent(), R.string.registration_pinMismatch, Snackbar.LENGTH_SHORT).show();
                }
                else {
                    confirmPinAndRegister();
                }
            }
        }
    }

    private void showExitDialog() {
        new AlertDialog.Builder(this)
            .setMessage(R.string.choosePIN_exitNotice)
            .setPositiveButton(R.string.yes,
                (dialog, which) -> onExitConfirmed(dialog, which))
            .setNegativeButton(R.string.no, null)
            .show();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        // Finishes this screen, then starts MainActivity when nothing lies beneath it in the task.
        finish();
        // Go back to main activity
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * When fingerprint is available the user is asked first. The dialog is not cancelable, so one
     * button must be chosen. Both buttons end in registerUser, and "yes" runs enableFingerprintLogin
     * first.
     */
    private void confirmPinAndRegister() {
        if (KeyStoreCrypto.isFingerprintAvailable(this)) {
            new AlertDialog.Builder(this)
                .setMessage(R.string.use_the_same_pin)
                .setPositiveButton(R.string.yes,
                    (dialog, which) -> onFingerprintAccepted(dialog, which))
                .setNegativeButton(R.string.no,
                    (dialog, which) -> onFingerprintDeclined(dialog, which))
                .setCancelable(false)
                .show();
        }
        else {
            registerUser();
        }
    }

    private void onFingerprintAccepted(DialogInterface dialog, int which) {
        // Fingerprint login is enabled before registerUser runs, so it is already on even if the
        // login later fails.
        enableFingerprintLogin();
        registerUser();
    }

    private void onFingerprintDeclined(DialogInterface dialog, int which) {
        registerUser();
    }

    private void registerUser() {
        final UserRegistrationData ud = PoTeApp.getSingleton(UserRegistrationData.class);
        // Stored user preferences are cleared before the login is sent, so they are gone whether
        // the login succeeds or fails.
        PoTeApp.getSingleton(UserPrefs.class).clear();
        // The overlay blocks the screen until one of the two callbacks removes it.
        showOverlayView();
        // 1. Get access token
        PoTeApp.getSingleton(GetAccessToken.class).loginWithPassword(ud.getUsername(), ud.getPassword()).subscribe(new ResultCallback<GetAccessToken.Token>() {
            @Override
            public void onSuccess(GetAccessToken.Token token) {
                // These persistent registration flags are written only after a successful login,
                // so the error branch leaves them unchanged.
                PrefsStore.putInt("la.fl", 3);
                PrefsStore.putBoolean("registration_done_2", true);
                // The saved login is protected by firstPin; at this point it equals secondPin.
                KeyStoreCrypto.saveLogin(ChoosePinActivity.this, firstPin, ud.getUsername(), ud.getPassword());
                Session session = PoTeApp.getSingleton(Session.class);
                session.setAccessToken(token.getAccessToken().getBytes(), token.getUserId());
                PoTeApp.getSingleton(Session.class).setName(token.getFirstName(), token.getLastName());
                // This runs after the name taken from the token, so the name from the registration
                // data is the one that remains.
                session.setName(ud.getUser().getFirstName(), ud.getUser().getLastName());
                session.setCredentials(ud.getUsername(), ud.getPassword());
                session.markLoggedIn();
                PrefsStore.putString("pt.la.deviceId", ud.getDevice().getDeviceId());
                removeOverlayView();
                finish();
                Intent intent = new Intent(ChoosePinActivity.this, MainActivity.class);
                // SINGLE_TOP delivers the intent to an existing MainActivity at the top of the
                // task instead of creating a second one. The extra tells MainActivity that
                // registration has just finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("pt.ma.justRegistered", true);
                startActivity(intent);
                // Called last, after this screen has finished and MainActivity has been requested.
                AppRestarter.restart();
            }

            @Override
            public void onError(CmdError err) {
                removeOverlayView();
                // The user sees a generic error and this screen closes, so a new attempt has to go
                // back through the earlier steps.
                showErrorDialogAndFinish(getString(R.string.registration_genericError));
            }
        });
    }

    private void enableFingerprintLogin() {
        KeyStoreCrypto.enableFingerprintLogin();
    }
}
