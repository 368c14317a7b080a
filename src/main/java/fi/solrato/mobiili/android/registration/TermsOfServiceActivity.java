/*
 * Shows the terms of service as HTML with tappable links; accepting them moves on to
 * BankSelectionActivity. As long as the "registration_done_2" preference is false, a second button
 * responds only to a long press: a Timer fires after 7000 ms, and onHoldTimeout switches to the UI
 * thread to show a dialog asking for a username and password. registerWithCredentials writes the
 * registration preferences, enables fingerprint login and stores the login under a fixed PIN, then
 * logs in with the password. On success it fills the Session and opens LoginActivity; on failure
 * it clears persistent session data and opens MainActivity. onDestroy dismisses the dialog and
 * cancels the timer.
 */
package fi.solrato.mobiili.android.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.login.LoginActivity;
import fi.solrato.mobiili.android.login.requests.GetAccessToken;
import fi.solrato.mobiili.android.main.MainActivity;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.CmdError;

import java.util.Timer;
import java.util.TimerTask;

import app.util.KeyStoreCrypto;
import app.util.PrefsStore;

import operation.ResultCallback;

import app.base.BaseActivity;

import prefs.UserPrefs;

public class TermsOfServiceActivity extends BaseActivity {

    /**
     * A new Timer is created on each press and cancelled on release, on a cancelled gesture, or in
     * onDestroy.
     */
    Timer holdTimer = null;

    /**
     * Kept so that onDestroy can dismiss a dialog that is still open.
     */
    AlertDialog credentialsDialog = null;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Go back to main activity
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_24dp);
        TextView textView = findViewById(R.id.text);
        // A flags value of 0 is Html.FROM_HTML_MODE_LEGACY. LinkMovementMethod makes the links
        // inside the text respond to taps.
        textView.setText(Html.fromHtml(getString(R.string.common_terms), 0));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.adoptButton).setOnClickListener(view -> openBankSelection(view));
        // The preference is read once, in onCreate. When registration is already done, no touch
        // listener is attached to the skip button.
        if (!PrefsStore.getBooleanPref("registration_done_2")) {
            // Holding this button down for seven seconds opens the credentials dialog
            findViewById(R.id.skipRegistrationButton).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Each press restarts the timer, and releasing or a cancelled gesture stops it,
                    // so only an uninterrupted 7000 ms hold fires. Returning true consumes every
                    // touch event on the button.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (holdTimer != null) {
                            holdTimer.cancel();
                        }
                        holdTimer = new Timer();
                        holdTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The TimerTask runs on the Timer's own background thread, so
                                // showing the dialog has to be switched to the UI thread.
                                onHoldTimeout();
                            }
                        }, 7000);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (holdTimer != null) {
                            holdTimer.cancel();
                        }
                    }
                    return true;
                }
            });
        }
    }

    private void openBankSelection(View view) {
        // Go to the next step of onboarding process: choose bank for identification
        Intent intent = new Intent(this, BankSelectionActivity.class);
        startActivity(intent);
        // Finishing here means pressing back on bank selection does not return to the terms.
        finish();
    }

    private void onHoldTimeout() {
        showCredentialsDialogOnUiThread();
    }

    void showCredentialsDialogOnUiThread() {
        runOnUiThread(() -> showCredentialsDialog());
    }

    private void showCredentialsDialog() {
        buildCredentialsDialog();
    }

    private void buildCredentialsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText usernameInput = new EditText(this);
        final EditText passwordInput = new EditText(this);
        usernameInput.setHint("Username");
        passwordInput.setHint("Password");
        usernameInput.setTextSize(16);
        passwordInput.setTextSize(16);
        usernameInput.setTypeface(Typeface.MONOSPACE);
        passwordInput.setTypeface(Typeface.MONOSPACE);
        layout.addView(usernameInput);
        layout.addView(passwordInput);
        // These padding values are raw pixels, not density-independent units.
        layout.setPadding(16, 16, 16, 16);
        builder.setView(layout);

        builder.setIcon(R.drawable.ic_launcher);

        builder.setTitle("Register user");

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both fields are trimmed, and empty values are still passed on to
                // registerWithCredentials.
                String username = usernameInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                registerWithCredentials(username, password);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // show() returns the dialog it displays, which is kept for onDestroy.
        credentialsDialog = builder.show();
    }

    private void registerWithCredentials(String username, String password) {
        // These preferences, fingerprint login and the saved login are all written before the
        // login result is known. The error branch does not reset these preferences.
        PrefsStore.putInt("la.fl", 3);
        PrefsStore.putBoolean("registration_done_2", true);
        PrefsStore.putBoolean("review_mode", true);
        KeyStoreCrypto.enableFingerprintLogin();
        // The login is stored under a fixed PIN instead of one the user chose.
        KeyStoreCrypto.saveLogin(this, "0000", username, password);
        PoTeApp.getSingleton(UserPrefs.class).clear();
        showOverlayView();
        PoTeApp.getSingleton(GetAccessToken.class).loginWithPassword(username, password)
                .subscribe(new ResultCallback<GetAccessToken.Token>() {
                    @Override
                    public void onSuccess(GetAccessToken.Token token) {
                        removeOverlayView();
                        Session session = PoTeApp.getSingleton(Session.class);
                        session.setAccessToken(token.getAccessToken().getBytes(), token.getUserId());
                        session.setName(token.getFirstName(), token.getLastName());
                        session.setCredentials(username, password);
                        // Unlike ChoosePinActivity, this path does not mark the session as logged
                        // in; it clears the session flags and sends the user to LoginActivity.
                        session.clearFlags();
                        startActivity(new Intent(TermsOfServiceActivity.this, LoginActivity.class));
                        finish();
                    }

                    @Override
                    public void onError(CmdError err) {
                        removeOverlayView();
                        // On failure, persistent session data is cleared and the user is logged
                        // out with the SESSION_EXPIRED reason before returning to MainActivity.
                        Session.clearPersistentData();
                        PoTeApp.getSingleton(Session.class).logout(Session.LogoutReason.SESSION_EXPIRED);
                        startActivity(new Intent(TermsOfServiceActivity.this, MainActivity.class));
                        finish();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing the dialog keeps it from outliving the activity's window. Cancelling the
        // timer stops a pending hold from trying to show the dialog on a destroyed activity.
        if (credentialsDialog != null) {
            credentialsDialog.dismiss();
            credentialsDialog = null;
        }
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }

    }
}
