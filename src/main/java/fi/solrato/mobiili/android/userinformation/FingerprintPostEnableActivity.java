/*
 * Confirms the user's PIN before turning on fingerprint login. Each time four digits are entered,
 * the PIN is used to decrypt the stored credential; a wrong PIN decrements a remaining-attempts
 * count persisted under "la.fl". Running out removes this device when an id is stored, clears
 * persistent session data and closes. A correct PIN resets the count to 3, enables fingerprint
 * login, stores the decrypted credential again and closes, or shows an error and closes if that
 * fails.
 */
package fi.solrato.mobiili.android.userinformation;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.view.PinInputView;

import app.base.BaseActivity;
import app.util.KeyStoreCrypto;
import app.util.PrefsStore;
import app.util.StringUtils;

import devices.DeviceRemovalModel;

/**
 * Asks for the PIN code to enable fingerprint login. Ends the session after too many wrong attempts.
 */
public class FingerprintPostEnableActivity extends BaseActivity implements PinInputView.PinInputListener {

    private TextView messageView;
    private PinInputView pinInputView;
    /**
     * Mirrors the "la.fl" preference; it is written back on each change so the count survives
     * restarts.
     */
    private int remainingAttempts;


    @Override
    public boolean onSupportNavigateUp() {

        finish();
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onPinChanged(String pin) {

        // Only a full four-digit entry is checked; shorter input is ignored.
        if (pin.length() == 4) {

            // Try decrypting with PIN code, notify user on error (a wrong PIN now and then gives
            // text without '@').
            String cred = KeyStoreCrypto.decryptCredential(pin);
            if (cred == null || !cred.contains("@")) {

                // Wrong PIN code.
                PrefsStore.putInt("la.fl", --remainingAttempts);

                // The count is decremented before it is saved, so from 1 a wrong PIN stores 0 and
                // ends the session.
                if (remainingAttempts > 0) {
                    pinInputView.clear();
                    pinInputView.shake();
                    messageView.setText(getResources().getQuantityString(R.plurals.auth_pin_errormsgplural, remainingAttempts, remainingAttempts));
                } else {
                    // User exhausted their remaining attempts.
                    // First delete the device.
                    String deviceId = PrefsStore.getStringPref("pt.la.deviceId");
                    if (StringUtils.isNotBlank(deviceId)) {
                        PoTeApp.getSingleton(DeviceRemovalModel.class).removeDevice(deviceId, true);
                    }

                    Session.clearPersistentData();
                    finish();
                }

                return;
            }

            // The count goes back to 3 only after a correct PIN, before the key is created.
            pinInputView.clear();
            // Notify the user if creating the key fails.
            PrefsStore.putInt("la.fl", 3);
            try {
                KeyStoreCrypto.enableFingerprintLogin();
                KeyStoreCrypto.storeCredential(cred);
                finish(); // We are done!
            } catch (Exception ex) {
                showErrorDialogAndFinish(getString(R.string.init_keyerrormsg));
            }
        }
    }


    // ------------------------------------------------------------------------
    // Activity overrides
    // ------------------------------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_post_enable_activity);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        remainingAttempts = PrefsStore.getIntPref("la.fl");

        messageView = findViewById(R.id.pin_message);

        pinInputView = findViewById(R.id.pin_view);

        pinInputView.setInputListener(this);

        // Fewer than 3 means earlier wrong attempts, so the screen opens with the error and the
        // remaining count, e.g. 2.
        if (remainingAttempts < 3) {
            messageView.setText(String.format("%s. %s", getString(R.string.auth_pin_errormsg), getResources().getQuantityString(R.plurals.auth_pin_errormsgplural, remainingAttempts, remainingAttempts)));
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        pinInputView.requestFocusDelayed();
    }


}
