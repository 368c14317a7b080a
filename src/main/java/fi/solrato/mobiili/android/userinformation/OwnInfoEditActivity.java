/*
 * Shows and edits the signed-in user's street address, postal code, city, phone number and email.
 * On resume it fetches the stored profile once, fills the fields and keeps that copy in profile as
 * the baseline. Every edit invalidates the options menu, so onPrepareOptionsMenu re-runs
 * hasChanges and highlightInvalidFields to decide whether Save is shown. Save runs validateInputs,
 * sends the fields, copies them into profile on success and updates the chat task states. Back and
 * up both go through a discard-changes check. Log out, after confirmation, clears persistent
 * session data whether or not the server request succeeds.
 */
package fi.solrato.mobiili.android.userinformation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import app.base.BaseActivity;

import operation.ResultCallback;
import operation.ResultListener;

import devices.ProfileDeleteRequest;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.treatment.ChatTaskModel;
import fi.solrato.mobiili.android.userinformation.requests.ProfileDetails;
import fi.solrato.mobiili.android.userinformation.requests.ProfileDetailsUpdate;
import fi.solrato.mobiili.android.util.CmdError;

/**
 * Lets the user view and edit their own contact details.
 */
public class OwnInfoEditActivity extends BaseActivity {
    /**
     * Intent extra key; when the extra is absent, the log out button and info text are shown,
     * because the default is true.
     */
    public static String showLogOutExtra = "showLogOut";
    /**
     * Intent extra key; when true, a notice about minors follows a save that changed no chat task
     * state. The default is false.
     */
    public static String hasChildrenExtra = "hasChildren";

    private View loadingView;
    private View retryView;
    private TextInputLayout streetAddressLayout;
    private EditText streetAddressField;
    private TextInputLayout postalCodeLayout;
    private EditText postalCodeField;
    private TextInputLayout cityLayout;
    private EditText cityField;
    private TextInputLayout phoneLayout;
    private EditText phoneField;
    private TextInputLayout emailLayout;
    private EditText emailField;
    private View logOutButton;
    private boolean showLogOut;
    private MenuItem saveMenuItem;
    private boolean hasChildren;
    private TextView infoText;
    /**
     * Last profile loaded from or saved to the server, null until the first fetch succeeds. It is
     * the baseline for hasChanges and the field highlighting, and it also gates loadProfile so the
     * fetch happens only once.
     */
    private ProfileDetails.Data profile;

    /**
     * Up in the toolbar behaves like back, so unsaved edits are confirmed either way.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackRequested();
        return true;
    }

    @Override
    public void onBackPressed() {
        onBackRequested();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_user_info);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showLogOut = getIntent().getBooleanExtra(showLogOutExtra, true);
        hasChildren = getIntent().getBooleanExtra(hasChildrenExtra, false);

        loadingView = findViewById(R.id.loadingView);
        retryView = findViewById(R.id.retryView);
        retryView.setOnClickListener(view -> onRetryClick(view));

        streetAddressLayout = findViewById(R.id.lastNameLayout);
        streetAddressField = findViewById(R.id.lastNameField);
        postalCodeLayout = findViewById(R.id.postalCodeLayout);
        postalCodeField = findViewById(R.id.postalCodeField);
        cityLayout = findViewById(R.id.firstNameLayout);
        cityField = findViewById(R.id.firstNameField);
        phoneLayout = findViewById(R.id.phoneLayout);
        phoneField = findViewById(R.id.phoneField);
        emailLayout = findViewById(R.id.emailLayout);
        emailField = findViewById(R.id.emailField);
        infoText = findViewById(R.id.infoText);

        // One watcher is shared by all five fields; after any edit it invalidates the menu so Save
        // visibility and highlighting are recomputed. Setting text in the load callback triggers
        // it too.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                invalidateOptionsMenu();
            }
        };

        streetAddressField.addTextChangedListener(textWatcher);
        postalCodeField.addTextChangedListener(textWatcher);
        cityField.addTextChangedListener(textWatcher);
        phoneField.addTextChangedListener(textWatcher);
        emailField.addTextChangedListener(textWatcher);

        logOutButton = findViewById(R.id.logoutButton);
        logOutButton.setOnClickListener(view -> onLogOutClick(view));

        setTitle(PoTeApp.getSingleton(Session.class).getFirstName() + " " +
                PoTeApp.getSingleton(Session.class).getLastName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_edit_info, menu);
        // Kept so hasChanges and onPrepareOptionsMenu can toggle it; both assume the menu has
        // already been created.
        saveMenuItem = menu.findItem(R.id.action_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // validateInputs returns true when it found an error, so the save runs only on a clean
            // result. Otherwise the error texts stay on the fields and the keyboard is hidden so
            // they can be seen.
            if (!validateInputs()) {
                saveProfile();
            } else {
                hideKeyboard(streetAddressField);
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Save shows only with a loaded profile, at least one field differing from it, and the
        // street, postal code, city and phone checks of highlightInvalidFields all passing; email
        // is not part of that check. Example: postal code 0010 passes here (1 to 5 characters) but
        // fails validateInputs, which wants at least 5.
        saveMenuItem.setVisible(profile != null && hasChanges() && highlightInvalidFields());
        return true;
    }

    /**
     * Sets or clears the error text on each layout and returns true if any field failed. A field
     * is checked only when either the stored value or the current text is non-empty, so a field
     * blank both on the server and on screen is accepted. Requires profile to be loaded.
     */
    private boolean validateInputs() {
        boolean errorFound = false;

        // The street address needs at least 2 characters.
        if ((profile.getStreetAddress().length() > 0 || streetAddressField.length() > 0)
                && streetAddressField.length() < 2) {
            streetAddressLayout.setError(getString(R.string.common_err_last_name));
            errorFound = true;
        } else {
            streetAddressLayout.setError(null);
        }

        // Example: stored postcode empty and field text 123 gives an error (length 3 is below 5);
        // both empty gives none.
        if ((profile.getPostCode().length() > 0 || postalCodeField.length() > 0)
                && postalCodeField.length() < 5) {
            postalCodeLayout.setError(getString(R.string.common_err_postal_code));
            errorFound = true;
        } else {
            postalCodeLayout.setError(null);
        }

        if ((profile.getPostOffice().length() > 0 || cityField.length() > 0)
                && cityField.length() < 2) {
            cityLayout.setError(getString(R.string.common_err_first_name));
            errorFound = true;
        } else {
            cityLayout.setError(null);
        }

        if ((profile.getMobileNumber().length() > 0 || phoneField.length() > 0)
                && !isPhoneNumberValid(phoneField.getText().toString())) {
            phoneLayout.setError(getString(R.string.consent_err_phone_number));
            errorFound = true;
        } else {
            phoneLayout.setError(null);
        }

        if ((profile.getEmail().length() > 0 || emailField.length() > 0)
                && !isEmailValid(emailField.getText().toString())) {
            emailLayout.setError(getString(R.string.common_err_email));
            errorFound = true;
        } else {
            emailLayout.setError(null);
        }

        return errorFound;
    }

    /**
     * Compares each of the five fields with the loaded profile by exact string match, so typing
     * and then deleting a character counts as no change. As a side effect it runs
     * highlightInvalidFields and sets Save visibility, so calling it from onBackRequested updates
     * the menu too.
     */
    private boolean hasChanges() {
        boolean result = false;

        if (profile != null) {
            if (!profile.getEmail().equals(emailField.getText().toString()) ||
                    !profile.getMobileNumber().equals(phoneField.getText().toString()) ||
                    !profile.getPostCode().equals(postalCodeField.getText().toString()) ||
                    !profile.getStreetAddress().equals(streetAddressField.getText().toString()) ||
                    !profile.getPostOffice().equals(cityField.getText().toString())) {
                result = true;
            }
        }

        // Field highlighting runs on every check, not only when something changed
        saveMenuItem.setVisible(highlightInvalidFields() && result);
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but loadProfile fetches only while no profile is loaded, so
        // returning to this screen keeps unsaved edits.
        loadProfile();
    }

    private void loadProfile() {
        if (profile == null) {
            loadingView.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.GONE);
            // Log out stays hidden until the profile arrives.
            logOutButton.setVisibility(View.GONE);

            PoTeApp.getSingleton(ProfileDetails.class).fetchProfileDetails().subscribe(new ResultCallback<ProfileDetails.Data>() {
                @Override
                public void onError(CmdError error) {
                    loadingView.setVisibility(View.GONE);
                    // profile stays null, so tapping the retry view calls loadProfile again and
                    // refetches.
                    retryView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(ProfileDetails.Data data) {
                    loadingView.setVisibility(View.GONE);
                    // Set before the fields are filled, so the menu refresh triggered by the text
                    // watcher already compares against this profile.
                    profile = data;

                    streetAddressField.setText(data.getStreetAddress());
                    postalCodeField.setText(data.getPostCode());
                    cityField.setText(data.getPostOffice());
                    phoneField.setText(data.getMobileNumber());
                    emailField.setText(data.getEmail());

                    // INVISIBLE rather than GONE keeps the button's space in the layout when log
                    // out is hidden.
                    int visibility = showLogOut ? View.VISIBLE : View.INVISIBLE;
                    logOutButton.setVisibility(visibility);
                    infoText.setVisibility(visibility);

                    invalidateOptionsMenu();
                }
            });
        }
    }

    private void onRetryClick(View view) {
        loadProfile();
    }

    private void onLogOutClick(View view) {
        showLogOutConfirmation();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void onLogOutConfirmed(DialogInterface dialog, int which) {
        logOut();
    }

    /**
     * Returns true only when street address and city have at least 2 characters, postal code has 1
     * to 5 and the phone passes isPhoneNumberValid. A passing field gets the normal background; a
     * failing one gets the error background only when its text differs from the loaded profile, so
     * a value unchanged from the server is not marked. The error background stays until the field
     * passes again.
     */
    private boolean highlightInvalidFields() {
        boolean result = true;

        if (streetAddressField.length() >= 2) {
            streetAddressField.setBackgroundResource(R.drawable.p_edit_text_background);
        } else if (profile != null) {
            if (!profile.getStreetAddress().equals(streetAddressField.getText().toString())) {
                streetAddressField.setBackgroundResource(R.drawable.p_edit_text_background_error);
            }

            result = false;
        } else {
            result = false;
        }

        if (postalCodeField.length() > 0 && postalCodeField.length() <= 5) {
            postalCodeField.setBackgroundResource(R.drawable.p_edit_text_background);
        } else if (profile != null) {
            if (!profile.getPostCode().equals(postalCodeField.getText().toString())) {
                postalCodeField.setBackgroundResource(R.drawable.p_edit_text_background_error);
            }

            result = false;
        } else {
            result = false;
        }

        if (cityField.length() >= 2) {
            cityField.setBackgroundResource(R.drawable.p_edit_text_background);
        } else if (profile != null) {
            if (!profile.getPostOffice().equals(cityField.getText().toString())) {
                cityField.setBackgroundResource(R.drawable.p_edit_text_background_error);
            }

            result = false;
        } else {
            result = false;
        }

        if (phoneField.length() > 0 && isPhoneNumberValid(phoneField.getText().toString())) {
            phoneField.setBackgroundResource(R.drawable.p_edit_text_background);
        } else if (profile != null) {
            if (!profile.getMobileNumber().equals(phoneField.getText().toString())) {
                phoneField.setBackgroundResource(R.drawable.p_edit_text_background_error);
            }

            result = false;
        } else {
            result = false;
        }

        return result;
    }

    private void onBackRequested() {
        // Without a loaded profile there is nothing to lose, so the screen closes directly; with
        // changes the user confirms first, and No only dismisses the dialog.
        if (profile == null || !hasChanges()) {
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.common_unsaved_alert)
                    .setPositiveButton(R.string.common_yes, (dialog, which) -> onExitConfirmed(dialog, which))
                    .setNegativeButton(R.string.common_no, null)
                    .show();
        }
    }

    private void saveProfile() {
        showOverlayView();

        // Argument order is phone, email, street address, postal code, city.
        ProfileDetails.Data data = new ProfileDetails.Data(
                phoneField.getText().toString(), emailField.getText().toString(),
                streetAddressField.getText().toString(), postalCodeField.getText().toString(),
                cityField.getText().toString());

        PoTeApp.getSingleton(ProfileDetailsUpdate.class)
                .updateProfileDetails(data)
                .subscribe(new ResultListener() {
                    @Override
                    public void onSuccess(Object result) {
                        removeOverlayView();
                        // Copying the saved values into profile makes hasChanges false, so the
                        // invalidateOptionsMenu below hides Save.
                        profile.setMobileNumber(phoneField.getText().toString());
                        profile.setEmail(emailField.getText().toString());
                        profile.setStreetAddress(streetAddressField.getText().toString());
                        profile.setPostCode(postalCodeField.getText().toString());
                        profile.setPostOffice(cityField.getText().toString());

                        ChatTaskModel chatTaskModel = PoTeApp.getSingleton(ChatTaskModel.class);

                        boolean consentChanged = false;
                        // A pending phone number counts as added once a valid one has been saved
                        if (chatTaskModel.getPhoneNumberState() == ChatTaskModel.PendingState.PLEASE_ADD &&
                                isPhoneNumberValid(phoneField.getText().toString())) {
                            chatTaskModel.setPhoneNumberState(ChatTaskModel.PendingState.ADDED);
                            consentChanged = true;
                        }
                        // Unlike the phone number state, the details state moves to ADDED on any
                        // successful save, with no phone check.
                        if (chatTaskModel.getDetailsState() == ChatTaskModel.PendingState.PLEASE_ADD) {
                            chatTaskModel.setDetailsState(ChatTaskModel.PendingState.ADDED);
                            consentChanged = true;
                        }
                        // Consent is cleared after every successful save, whether or not a chat
                        // task state changed.
                        PoTeApp.getSingleton(Session.class).setConsent(false);

                        invalidateOptionsMenu();

                        // When a pending item was completed the screen closes; otherwise it stays
                        // open and may show the minors notice.
                        if (consentChanged) {
                            finish();
                        } else {
                            showHasChildrenNotice();
                        }
                    }

                    @Override
                    public void onError(CmdError error) {
                        // profile is left as it was, so the edits remain unsaved and Save stays
                        // available for another try.
                        removeOverlayView();
                        showErrorDialog(getString(R.string.common_server_failed));
                    }
                });
    }

    /**
     * Shown only when the caller passed hasChildren; the Okay button just dismisses it.
     */
    private void showHasChildrenNotice() {
        if (hasChildren) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.profile_minor_title)
                    .setMessage(R.string.profile_minor_message)
                    .setPositiveButton(R.string.common_okay, null)
                    .show();
        }
    }

    private void logOut() {
        showOverlayView();

        // In review mode no server request is made; local data is cleared and the screen closes at
        // once.
        if (PoTeApp.isReviewMode()) {
            removeOverlayView();
            Session.clearPersistentData();
            finish();
        } else {
            // Success and failure are handled the same way: the overlay is removed, local session
            // data is cleared and the screen closes.
            PoTeApp.getSingleton(ProfileDeleteRequest.class).prepare().subscribe(new ResultListener() {
                @Override
                public void onSuccess(Object result) {
                    removeOverlayView();
                    Session.clearPersistentData();
                    finish();
                }

                @Override
                public void onError(CmdError error) {
                    removeOverlayView();
                    Session.clearPersistentData();
                    finish();
                }
            });
        }
    }

    private void showLogOutConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_logout_title)
                .setMessage(R.string.profile_logout_message)
                .setPositiveButton(R.string.common_yes, (dialog, which) -> onLogOutConfirmed(dialog, which))
                .setNegativeButton(R.string.common_no, null)
                .show();
    }

    /**
     * Matches the platform email pattern against the whole string, so an empty string fails.
     */
    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPhoneNumberValid(String phone) {
        // Needs more than 4 characters and the platform's global number format. Example: 1234
        // fails on length, while 12345 passes both checks.
        return phone.length() > 4 && PhoneNumberUtils.isGlobalPhoneNumber(phone);
    }
}
