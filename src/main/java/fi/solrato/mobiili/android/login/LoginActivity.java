/*
 * Unlocks the app with a fingerprint or a four-digit PIN, each of which decrypts stored
 * credentials that are split at the last '@' into username and password and sent to the server for
 * an access token. onResume picks the mode: scanning while fingerprint login is enabled and the
 * fingerprint panel shows, otherwise the PIN view. Wrong PINs lower a counter kept in preferences;
 * running out, like a confirmed logout, removes the device, wipes persistent session data and
 * opens the terms screen. On a token the session is filled in, checked with the server when a
 * device id is stored, and MainActivity replaces this screen.
 */
package fi.solrato.mobiili.android.login;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import devices.DeviceRemovalModel;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.login.requests.GetAccessToken;
import fi.solrato.mobiili.android.main.MainActivity;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.registration.TermsOfServiceActivity;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.CmdError;
import fi.solrato.mobiili.android.util.view.PinInputView;

import api.NetworkChecker;

import app.base.BaseActivity;

import app.util.KeyStoreCrypto;
import app.util.PrefsStore;
import app.util.StringUtils;

import operation.ResultCallback;
import operation.ResultListener;

import auth.SessionCheck;

import push.PushRegistrar;

public class LoginActivity extends BaseActivity implements PinInputView.PinInputListener {

    private TextView statusText;
    private PinInputView pinInput;
    private TextView attemptsText;
    private View logoutButton;
    private View fingerprintPanel;
    private TextView fingerprintStatus;

    private FingerprintManager.AuthenticationCallback fingerprintCallback;
    private CancellationSignal cancellationSignal;

    /**
     * Remaining PIN tries, loaded from the "la.fl" preference in onCreate and written back after
     * every four-digit PIN check.
     */
    private int attemptsLeft;

    /**
     * After this the fingerprint panel is gone, so neither onResume nor onLoginFailed will restart
     * scanning; the user stays on the PIN view.
     */
    private void cancelFingerprint() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

        showPinInput();
    }

    /**
     * Runs after the token is stored. With a stored device id the server session is checked first
     * and a failure logs out as expired; without one the login succeeds at once. The overlay is
     * removed on every path.
     */
    private void startLogin() {
        PoTeApp.getSingleton(Session.class).markLoggedIn();

        if (StringUtils.isNotBlank(PrefsStore.getStringPref("pt.la.deviceId"))) {
            PoTeApp.getSingleton(SessionCheck.class).checkSession().subscribe(new ResultListener() {
                @Override
                public void onError(CmdError error) {
                    removeOverlayView();
                    PoTeApp.getSingleton(Session.class).logout(Session.LogoutReason.SESSION_EXPIRED);
                    onLoginFailed();
                }

                @Override
                public void onSuccess(Object object) {
                    removeOverlayView();
                    onLoginSucceeded();
                }
            });
        } else {
            removeOverlayView();
            onLoginSucceeded();
        }
    }

    /**
     * Scanning restarts only if fingerprint login is still enabled and the panel still shows, so a
     * user who switched to PIN stays on PIN. The PIN counter is not changed here.
     */
    private void onLoginFailed() {
        showErrorDialog(getString(R.string.authentication_failed));

        pinInput.clear();
        statusText.setText(R.string.enter_pin);

        attemptsText.setVisibility(View.GONE);

        if (KeyStoreCrypto.isFingerprintLoginEnabled(this, true) && fingerprintPanel.getVisibility() == View.VISIBLE) {
            startFingerprintAuth();
        }
    }

    /**
     * finish drops this activity, so back from MainActivity does not return to the login screen.
     */
    private void onLoginSucceeded() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        finish();

        PushRegistrar.refresh();
    }

    private void onLogoutClick(View v) {
        showLogoutDialog();
    }

    private void onCancelFingerprintClick(View v) {
        cancelFingerprint();
    }

    /**
     * Logging out does not count as an invalid login (invalidLogin is false) and opens the terms
     * screen.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        clearSession(true, false);
    }

    /**
     * The overlay shows until the token request ends. A 400 response counts as an expired session:
     * the device is removed if known, persistent data is cleared and MainActivity opens after the
     * error dialog. Other errors go to onLoginFailed without using up a PIN try.
     */
    private void loginWithCredentials(final String username, final String password) {
        showOverlayView();

        PoTeApp.getSingleton(GetAccessToken.class).loginWithPassword(username, password).subscribe(new ResultCallback<GetAccessToken.Token>() {

            @Override
            public void onSuccess(GetAccessToken.Token token) {
                Session session = PoTeApp.getSingleton(Session.class);
                session.setAccessToken(token.getAccessToken().getBytes(), token.getUserId());
                session.setName(token.getFirstName(), token.getLastName());
                session.setCredentials(username, password);
                session.clearFlags();

                startLogin();
            }

            @Override
            public void onError(CmdError error) {
                removeOverlayView();

                if (error.getStatusCode() == 400) {
                    clearSession(false, false);
                    showErrorDialogAndOpen(getString(R.string.session_expired), MainActivity.class);
                } else {
                    onLoginFailed();
                }
            }
        });
    }

    private void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.log_out_all_prompt)
                .setPositiveButton(R.string._yes, (dialog, which) -> onLogoutConfirmed(dialog, which))
                .setNegativeButton(R.string._no, null)
                .show();
    }

    /**
     * invalidLogin is passed on to device removal: true after the last wrong PIN, false for logout
     * or a 400 response. Removal runs only when the device id preference is not blank, but
     * persistent data is cleared either way; the terms screen opens only when openTerms is true.
     */
    private void clearSession(boolean openTerms, boolean invalidLogin) {
        String deviceId = PrefsStore.getStringPref("pt.la.deviceId");
        if (StringUtils.isNotBlank(deviceId)) {
            PoTeApp.getSingleton(DeviceRemovalModel.class).removeDevice(deviceId, invalidLogin);
        }

        Session.clearPersistentData();

        if (openTerms) {
            Intent intent = new Intent(this, TermsOfServiceActivity.class);
            startActivity(intent);

            finish();
        }
    }

    /**
     * On success the returned signal is kept so onPause and cancelFingerprint can stop the scan,
     * and the old status text is cleared. Only an invalidated key is deleted; any other exception
     * keeps the key and just switches to the PIN view.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void startFingerprintAuth() {
        try {
            cancellationSignal = KeyStoreCrypto.authenticateWithFingerprint(this, fingerprintCallback);
            fingerprintStatus.setText("");

            return;
        } catch (KeyPermanentlyInvalidatedException e) {
            // The fingerprint database has changed - the PIN has to be used
            KeyStoreCrypto.clearFingerprintKey();
        } catch (Exception e) {
            // Some unknown error - the PIN has to be used
        }

        showPinInput();
    }

    /**
     * The attempts text is shown here only with exactly one try left, as a warning before the last
     * PIN; with 2 left it stays as it was.
     */
    private void showPinInput() {
        fingerprintPanel.setVisibility(View.GONE);

        statusText.setVisibility(View.VISIBLE);
        pinInput.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.VISIBLE);

        pinInput.requestFocusDelayed();

        if (attemptsLeft == 1) {
            attemptsText.setText(getResources().getQuantityString(R.plurals.attempts_left, attemptsLeft, attemptsLeft));
            attemptsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean shouldSkipLoginCheck() {
        return true;
    }

    @Override
    public void onPinChanged(String pinValue) {
        // Nothing happens until four digits are entered. A correct PIN resets the counter to 3,
        // and the credentials are split at the last '@' into username and password. A wrong PIN
        // now and then passes the padding check and gives text without '@': that counts as wrong
        // too.
        if (pinValue.length() == 4) {
            String credentials = KeyStoreCrypto.decryptCredential(pinValue);
            if (credentials != null && credentials.contains("@")) {
                PrefsStore.putInt("la.fl", 3);

                // The lookahead matches only an '@' with no further '@' after it, so "a@b@pw"
                // splits into "a@b" and "pw".
                String[] parts = credentials.split("@(?=[^@]*$)");
                loginWithCredentials(parts[0], parts[1]);
            } else {
                // With 3 tries stored, three wrong PINs write 2, 1 and then 0; the third clears
                // the session and opens the terms screen instead of showing the count.
                PrefsStore.putInt("la.fl", --attemptsLeft);

                if (attemptsLeft > 0) {
                    pinInput.clear();
                    pinInput.shake();

                    statusText.setText(R.string.incorrect_pin);
                    attemptsText.setText(getResources().getQuantityString(R.plurals.attempts_left, attemptsLeft, attemptsLeft));
                    attemptsText.setVisibility(View.VISIBLE);
                } else {
                    clearSession(true, true);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only in PIN mode; while the fingerprint panel shows, back
        // switches to the PIN view instead.
        if (fingerprintPanel.getVisibility() == View.GONE) {
            super.onBackPressed();
        } else {
            cancelFingerprint();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        statusText = findViewById(R.id.statusText);
        pinInput = findViewById(R.id.pinInput);
        pinInput.setInputListener(this);

        attemptsText = findViewById(R.id.attemptsText);

        logoutButton = findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(v -> onLogoutClick(v));

        fingerprintPanel = findViewById(R.id.fingerprintPanel);
        fingerprintStatus = findViewById(R.id.fingerprintStatus);

        findViewById(R.id.cancelFingerprintButton).setOnClickListener(v -> onCancelFingerprintClick(v));

        attemptsLeft = PrefsStore.getIntPref("la.fl");

        // The PIN controls start hidden so the fingerprint panel is what shows first; onResume
        // reveals them when fingerprint login is not enabled.
        statusText.setVisibility(View.GONE);
        pinInput.setVisibility(View.GONE);
        logoutButton.setVisibility(View.GONE);

        // Callback for the asynchronous fingerprint authentication
        fingerprintCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Errors and unrecognised fingers use the error colour; help hints use the success
                // colour.
                fingerprintStatus.setTextColor(getResources().getColor(R.color.fingerprint_error));
                fingerprintStatus.setText(errString);
            }

            @Override
            public void onAuthenticationFailed() {
                fingerprintStatus.setTextColor(getResources().getColor(R.color.fingerprint_error));
                fingerprintStatus.setText(R.string.fingerprint_not_recognised);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                fingerprintStatus.setTextColor(getResources().getColor(R.color.fingerprint_success));
                fingerprintStatus.setText(helpString);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                fingerprintStatus.setTextColor(getResources().getColor(R.color.fingerprint_success));

                FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
                // The cipher from the scan result is what decrypts the stored credentials.
                String credentials = KeyStoreCrypto.decryptStoredValue(cryptoObject.getCipher());

                // Credentials must be non-empty and contain '@' to be split at the last one into
                // username and password.
                if (credentials.length() > 0 && credentials.contains("@")) {
                    String[] parts = credentials.split("@(?=[^@]*$)");
                    loginWithCredentials(parts[0], parts[1]);
                } else {
                    // If the credentials have not been stored in the expected way, there is nothing to do
                    // but to clear the key and fall back to using the PIN
                    KeyStoreCrypto.clearFingerprintKey();
                    showPinInput();
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scan stops here and onResume starts it again while the panel is visible.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

       // Once the user has switched to PIN the panel stays gone, so returning to the activity does
       // not restart scanning.
       if (!KeyStoreCrypto.isFingerprintLoginEnabled(this, true)) {
            showPinInput();
       } else if (fingerprintPanel.getVisibility() == View.VISIBLE) {
           startFingerprintAuth();
       }

        // The offline notice is a toast on every resume; login is still attempted while offline.
        if (!NetworkChecker.getInstance().isConnected()) {
            Toast.makeText(this, R.string.offline_mode_feature_notify, Toast.LENGTH_LONG).show();
        }
    }
}
