/*
 * Walks the user through changing a four-digit PIN as a three-step state machine kept in step: the
 * old PIN must decrypt the stored credential, then the new PIN is entered and repeated. A count of
 * remaining attempts is kept in preferences under "la.fl". Each wrong old PIN lowers it, a correct
 * one resets it to 3, and reaching zero removes the registered device and clears persistent
 * session data. On a matching repeat the credential is saved again under the new PIN, and the
 * screen finishes either then or once the attempts run out.
 */
package fi.solrato.mobiili.android.userinformation;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.view.PinInputView;

import app.base.BaseActivity;
import app.util.KeyStoreCrypto;
import app.util.PrefsStore;
import app.util.StringUtils;

import devices.DeviceRemovalModel;

public class ChangePinActivity extends BaseActivity implements PinInputView.PinInputListener {

    private enum PinStep {
        OLD_PIN,
        NEW_PIN,
        REPEAT_NEW_PIN
    }

    /**
     * Current stage: onPinChanged moves OLD_PIN to NEW_PIN to REPEAT_NEW_PIN, and a mismatched
     * repeat sends it back to NEW_PIN.
     */
    private PinStep step = PinStep.OLD_PIN;
    /**
     * Credential text decrypted with the old PIN; set in the OLD_PIN step and split when the new
     * PIN is saved.
     */
    private String pinCredentials;
    private String newPin;
    /**
     * Loaded from preferences in onCreate, so failed attempts keep counting across separate visits
     * to this screen.
     */
    private int remainingAttempts;

    private PinInputView pinInput;
    private TextView statusText;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_pin);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        remainingAttempts = PrefsStore.getIntPref("la.fl");

        statusText = findViewById(R.id.cp_heading);
        pinInput = findViewById(R.id.cp_pin_entry);
        pinInput.setInputListener(this);

        // With fewer than 3 attempts left, the heading adds the remaining count; for example, 2
        // shows the old-PIN prompt followed by the plural text for 2.
        if (remainingAttempts < 3) {
            statusText.setText(String.format("%s. %s",
                    getString(R.string.la_info_old_pin),
                    getResources().getQuantityString(R.plurals.la_info_attempts,
                            remainingAttempts, remainingAttempts)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pinInput.requestFocusDelayed();
    }

    @Override
    public void onPinChanged(String pin) {
        if (step == PinStep.OLD_PIN) {
            // Shorter input is ignored, so decryption is tried only once four characters are
            // present.
            if (pin.length() != 4)
                return;

            // A null result means the PIN did not unlock the stored credentials, and it counts as
            // a failed attempt; so does text without '@', which a wrong PIN now and then gives.
            pinCredentials = KeyStoreCrypto.decryptCredential(pin);
            if (pinCredentials != null && pinCredentials.contains("@")) {
                step = PinStep.NEW_PIN;
                pinInput.clear();
                statusText.setText(R.string.cp_info_new_pin);
                // A correct old PIN stores 3 again, so earlier failures no longer count.
                PrefsStore.putInt("la.fl", 3);
                return;
            } else {
                // Example: with 3 stored, the first wrong PIN stores 2 and shows that count; the
                // third wrong PIN stores 0 and reaches the wipe below.
                remainingAttempts--;
                PrefsStore.putInt("la.fl", remainingAttempts);
                if (remainingAttempts > 0) {
                    pinInput.clear();
                    pinInput.shake();
                    statusText.setText(getResources().getQuantityString(R.plurals.la_info_attempts,
                            remainingAttempts, remainingAttempts));
                    return;
                } else {
                    // No attempts left: unregister the device and wipe the stored login
                    String deviceId = PrefsStore.getStringPref("pt.la.deviceId");
                    if (StringUtils.isNotBlank(deviceId))
                        PoTeApp.getSingleton(DeviceRemovalModel.class).removeDevice(deviceId, true);

                    // After the wipe, control falls through to finish() at the end, which closes
                    // the screen.
                    Session.clearPersistentData();
                }
            }

        } else if (step == PinStep.NEW_PIN) {
            // newPin follows every partial entry, so it holds all four characters when the step
            // moves on.
            newPin = pin;
            if (pin.length() == 4) {
                step = PinStep.REPEAT_NEW_PIN;
                pinInput.clear();
                statusText.setText(R.string.cp_info_repeat_pin);
            }
            return;
        } else {
            if (pin.length() != 4) {
                return;
            }

            // A mismatch sends the user back to choose the new PIN again; the next entry
            // overwrites newPin.
            if (!pin.equals(newPin)) {
                hideKeyboard(pinInput);
                pinInput.clear();
                pinInput.shake();
                step = PinStep.NEW_PIN;
                statusText.setText(R.string.cp_info_new_pin);
                Snackbar.make((View) statusText.getParent(),
                        R.string.cp_error_pin_match, Snackbar.LENGTH_SHORT)
                        .show();

                return;
            }

            // The decrypted credential is split at its last "@". The two parts are saved
            // together with the new PIN.
            String[] credParts = pinCredentials.split("@(?=[^@]*$)");
            KeyStoreCrypto.saveLogin(this, newPin, credParts[0], credParts[1]);
        }

        // Reached after saving the new PIN or after the attempts run out; every other path returns
        // earlier.
        finish();
    }
}
