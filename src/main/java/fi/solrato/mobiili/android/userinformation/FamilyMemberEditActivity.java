/*
 * Edits one family member's street address, postal code, city, mobile number and email, identified
 * by the id passed in the launching intent. onResume loads the member's stored details into
 * profileData and the form while nothing is loaded yet. Every text change invalidates the options
 * menu, and onPrepareOptionsMenu then shows the save item only when data is loaded, something
 * differs from profileData and the highlighted fields are valid. Saving validates all five fields,
 * sends them for this member id and, on success, copies them into profileData and advances pending
 * chat task states. Back and up navigation ask before discarding unsaved edits.
 */
package fi.solrato.mobiili.android.userinformation;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.treatment.ChatTaskModel;
import fi.solrato.mobiili.android.userinformation.requests.ProfileDetails;
import fi.solrato.mobiili.android.userinformation.requests.ProfileDetailsUpdate;
import fi.solrato.mobiili.android.util.CmdError;

import app.base.BaseActivity;

import androidx.appcompat.app.AlertDialog;

import profile.ProfileDetailsById;

import operation.ResultCallback;
import operation.ResultListener;

/**
 * Edits the contact details of a family member.
 */
public class FamilyMemberEditActivity extends BaseActivity {

    /**
     * Member id from the intent; used to load and save the details and as the key of the Session
     * flag.
     */
    private String memberId;
    private String memberName;
    private View loadingView;
    private EditText emailField;
    private EditText phoneField;
    private EditText cityField;
    private TextInputLayout cityLayout;
    private EditText postalCodeField;
    private TextInputLayout postalCodeLayout;
    /**
     * Last loaded or saved details; null until the first load succeeds, which gates reloading,
     * change detection and the save item.
     */
    private ProfileDetails.Data profileData;
    /**
     * Set in onCreateOptionsMenu; hasChanges and onPrepareOptionsMenu write its visibility, so
     * they need the menu to exist.
     */
    private MenuItem saveMenuItem;
    private TextInputLayout phoneLayout;
    private TextInputLayout emailLayout;
    private View errorView;
    private TextInputLayout streetAddressLayout;
    private EditText streetAddressField;

    /**
     * Shown after loading an incomplete member when the session has no consent; cancelling it runs
     * fetchProfile.
     */
    private UserInfoDialogFragment infoDialog;


    /**
     * Returns true when at least one field fails. Every check runs and sets or clears its own
     * layout error, so all problems show at once instead of stopping at the first. It reads
     * profileData, and the save item that calls it stays hidden while profileData is null.
     */
    private boolean validateInputs() {

        boolean invalid = false;

        // A street address of one character always fails.
        // Empty fails only if a street address was stored. Example: stored "" and field "" passes,
        // and field "A" fails.
        if ((profileData.getStreetAddress().length() > 0 || streetAddressField.length() > 0) && streetAddressField.length() < 2) {
            streetAddressLayout.setError(getString(R.string.profile_put_badname));
            invalid = true;
        } else {
            streetAddressLayout.setError(null);
        }

        // Passes when both the stored and the entered code are empty, or when at least five
        // characters are entered. Example: stored "00100" and field "" fails, field "123" fails,
        // field "12345" passes.
        if ((profileData.getPostCode().length() <= 0 && postalCodeField.length() <= 0) || postalCodeField.length() >= 5) {
            postalCodeLayout.setError(null);
        } else {
            postalCodeLayout.setError(getString(R.string.profile_put_badzip));
            invalid = true;
        }

        // Same rule with a two-character minimum: stored "" and field "" passes, field "X" fails,
        // field "Ab" passes.
        if ((profileData.getPostOffice().length() <= 0 && cityField.length() <= 0) || cityField.length() >= 2) {
            cityLayout.setError(null);
        } else {
            cityLayout.setError(getString(R.string.profile_put_badlastname));
            invalid = true;
        }

        // An empty number is accepted only when none was stored; otherwise isValidPhone must
        // accept it, so "1234" fails on length alone.
        if ((profileData.getMobileNumber().length() <= 0 && phoneField.length() <= 0) || isValidPhone(phoneField.getText().toString())) {
            phoneLayout.setError(null);
        } else {
            phoneLayout.setError(getString(R.string.profile_put_badphone));
            invalid = true;
        }

        // Email follows the same empty rule and otherwise must match the platform email pattern;
        // it is checked here but not in updateFieldHighlights.
        if ((profileData.getEmail().length() <= 0 && emailField.length() <= 0) || isValidEmail(emailField.getText().toString())) {
            emailLayout.setError(null);
        } else {
            emailLayout.setError(getString(R.string.profile_put_bademail));
            invalid = true;
        }

        return invalid;
    }

    /**
     * Compares all five fields with profileData; with nothing loaded it reports no changes. It
     * also repaints field backgrounds via updateFieldHighlights and sets the save item's
     * visibility, so calling it has effects beyond its return value.
     */
    private boolean hasChanges() {
        boolean changes = false;
        if (profileData != null) {
            changes = !(profileData.getEmail().equals(emailField.getText().toString())
                    && profileData.getMobileNumber().equals(phoneField.getText().toString())
                    && profileData.getPostCode().equals(postalCodeField.getText().toString())
                    && profileData.getStreetAddress().equals(streetAddressField.getText().toString())
                    && profileData.getPostOffice().equals(cityField.getText().toString()));
        }

        boolean invalidInput = !updateFieldHighlights();

        // When called from onPrepareOptionsMenu, this visibility is overwritten right after by a
        // condition that also requires profileData.
        saveMenuItem.setVisible(changes && !invalidInput);
        return changes;
    }

    private void loadMember() {
        // Fetches only while nothing is loaded, so resuming after a successful load keeps unsaved
        // edits; after a failure the next resume or a retry tries again.
        if(profileData == null) {
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            PoTeApp.getSingleton(ProfileDetailsById.class).fetchProfileDetailsById(memberId).subscribe(new ResultCallback<ProfileDetails.Data>() {
                @Override
                public void onSuccess(ProfileDetails.Data item) {
                    loadingView.setVisibility(View.GONE);
                    // profileData is assigned before the fields are filled, so the menu refresh
                    // that each setText triggers compares against the loaded values and sees no
                    // change.
                    profileData = item;
                    streetAddressField.setText(item.getStreetAddress());
                    postalCodeField.setText(item.getPostCode());
                    cityField.setText(item.getPostOffice());
                    phoneField.setText(item.getMobileNumber());
                    emailField.setText(item.getEmail());

                    Session session = PoTeApp.getSingleton(Session.class);
                    // Records per member whether the details are complete; a successful save later
                    // sets the flag to "true".
                    if (item.isComplete()) {
                        session.putFlag(memberId, "true");
                    } else {
                        session.putFlag(memberId, "false");
                        // Incomplete details without session consent bring up the info dialog;
                        // cancelling it pre-fills the form via fetchProfile.
                        if (!session.hasConsent()) {
                            infoDialog.show(getSupportFragmentManager(), "Showing dialog");
                        }
                    }
                    // Refreshes the menu now that profileData is set, so the save item can be
                    // evaluated.
                    invalidateOptionsMenu();
                }

                @Override
                public void onError(CmdError error) {
                    loadingView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Pre-fills address and phone from fetchProfileDetails, which takes no member id, leaving
     * email and profileData untouched. Because the fields then differ from profileData, the save
     * item can appear with those values ready to send for this member.
     */
    private void fetchProfile() {

        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        // Obtain profile data to populate the form.
        PoTeApp.getSingleton(ProfileDetails.class).fetchProfileDetails().subscribe(new ResultCallback<ProfileDetails.Data>() {
            @Override
            public void onSuccess(ProfileDetails.Data item) {

                loadingView.setVisibility(View.GONE);

                streetAddressField.setText(item.getStreetAddress());
                postalCodeField.setText(item.getPostCode());
                cityField.setText(item.getPostOffice());

                phoneField.setText(item.getMobileNumber());
                invalidateOptionsMenu();
            }

            @Override
            public void onError(CmdError error) {

                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        });

    }


    /**
     * Bound to the error view; retries only the member load, not fetchProfile.
     */
    private void onRetryClick(View view) {

        loadMember();
    }


    /**
     * Positive action of the discard dialog; closes without saving.
     */
    private void onDiscardConfirmed(DialogInterface dialogInterface, int which) {

        finish();
    }

    /**
     * Highlights valid fields and changed fields that are not valid.
     *
     * @return Whether all checked fields have valid values.
     */
    private boolean updateFieldHighlights() {

        // Check if all fields are valid.
        boolean allValid = true;
        // Email is not checked here. A valid field gets the valid background; an invalid one gets
        // the changed background only when it differs from the stored value, otherwise its
        // background is left as it was.
        if (streetAddressField.length() >= 2) {
            streetAddressField.setBackgroundResource(R.drawable.bg_valid);
        } else {
            allValid = false;
            if (profileData != null && !profileData.getStreetAddress().equals(streetAddressField.getText().toString())) {
                streetAddressField.setBackgroundResource(R.drawable.bg_changed);
            }
        }

        // Postal code counts as valid here with one to five characters, e.g. "123" highlights as
        // valid, while validateInputs needs five characters before saving.
        if (postalCodeField.length() > 0 && postalCodeField.length() <= 5) {
            postalCodeField.setBackgroundResource(R.drawable.bg_valid);
        } else {
            allValid = false;
            if (profileData != null && !profileData.getPostCode().equals(postalCodeField.getText().toString())) {
                postalCodeField.setBackgroundResource(R.drawable.bg_changed);
            }
        }

        if (cityField.length() >= 2) {
            cityField.setBackgroundResource(R.drawable.bg_valid);
        } else {
            allValid = false;
            if (profileData != null && !profileData.getPostOffice().equals(cityField.getText().toString())) {
                cityField.setBackgroundResource(R.drawable.bg_changed);
            }
        }


        // An empty phone always counts as invalid here, so with an empty stored number the save
        // item stays hidden until a valid one is entered.
        if (phoneField.length() > 0 && isValidPhone(phoneField.getText().toString())) {
            phoneField.setBackgroundResource(R.drawable.bg_valid);
        } else {
            allValid = false;
            if (profileData != null && !profileData.getMobileNumber().equals(phoneField.getText().toString())) {
                phoneField.setBackgroundResource(R.drawable.bg_changed);
            }
        }

        return allValid;
    }

    /**
     * Leaves at once when nothing was loaded or nothing changed; otherwise asks first. The
     * dialog's back button only dismisses it and editing continues.
     */
    private void confirmDiscard() {

        if (profileData == null || !hasChanges()) {

            // Just discard since no changes to save.
            finish();
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(R.string.profile_put_discardmsg)
                .setPositiveButton(R.string.common_discard, (d, which) -> onDiscardConfirmed(d, which))
                .setNegativeButton(R.string.common_back, null)
                .show();
    }

    /**
     * Sends all five field values for memberId behind a blocking overlay; the data constructor
     * takes them in the order phone, email, street address, postal code, city.
     */
    private void saveProfile() {

        showOverlayView();

        PoTeApp.getSingleton(ProfileDetailsUpdate.class).updateProfileDetailsById(new ProfileDetails.Data(phoneField.getText().toString(), emailField.getText().toString(),
                streetAddressField.getText().toString(), postalCodeField.getText().toString(), cityField.getText().toString()), memberId).subscribe(new ResultListener() {
            @Override
            public void onSuccess(Object result) {

                removeOverlayView();

                // Copying the sent values into profileData makes hasChanges report no changes, so
                // the save item hides and leaving no longer asks.
                profileData.setMobileNumber(phoneField.getText().toString());
                profileData.setEmail(emailField.getText().toString());
                profileData.setStreetAddress(streetAddressField.getText().toString());
                profileData.setPostCode(postalCodeField.getText().toString());
                profileData.setPostOffice(cityField.getText().toString());

                // A successful save marks this member's details as complete.
                PoTeApp.getSingleton(Session.class).putFlag(memberId, "true");
                invalidateOptionsMenu();
                ChatTaskModel chatTaskModel = PoTeApp.getSingleton(ChatTaskModel.class);
                // The activity closes only when a pending chat task state advances; otherwise it
                // stays open showing the saved values.
                if(chatTaskModel.getPhoneNumberState() == ChatTaskModel.PendingState.PLEASE_ADD) {
                    // The phone number state advances only when the saved phone is valid.
                    if(isValidPhone(phoneField.getText().toString())) {
                        chatTaskModel.setPhoneNumberState(ChatTaskModel.PendingState.ADDED);
                        finish();
                    }
                }

                // Independent of the phone number check, so both states can advance in one save.
                // finish() may then be called twice.
                if(chatTaskModel.getDetailsState() == ChatTaskModel.PendingState.PLEASE_ADD){
                    chatTaskModel.setDetailsState(ChatTaskModel.PendingState.ADDED);
                    finish();
                }
            }

            @Override
            public void onError(CmdError error) {

                // Failure leaves profileData and the fields as they were, so the same edits can be
                // saved again.
                removeOverlayView();
                showErrorDialog(getString(R.string.common_error_defmsg));
            }
        });
    }

// data utilities

    private static boolean isValidEmail(String email) {
        // Whole-string match against the platform email pattern, so an empty string fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private static boolean isValidPhone(String phone) {

        // Anything of four characters or fewer is rejected before the platform check, e.g. "1234"
        // fails while "12345" goes on to isGlobalPhoneNumber.
        if (phone.length() <= 4) {
            return false;
        }

        return PhoneNumberUtils.isGlobalPhoneNumber(phone);
    }


    // ------------------------------------------------------------------------
// Activity overrides
// ------------------------------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_editprof_activity);

        setSupportActionBar(findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        // Id and name come from the details screen's extras; the id is dereferenced below, so the
        // caller must supply it.
        memberId = i.getStringExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID);
        memberName = i.getStringExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_NAME);

        // This screen edits only contact fields, so the two other sections of the shared layout
        // are hidden.
        findViewById(R.id.user_info_edit_personal).setVisibility(View.GONE);
        findViewById(R.id.user_info_edit_address).setVisibility(View.GONE);
        loadingView = findViewById(R.id.overlay_profile_edit);
        errorView = findViewById(R.id.retry_profile_edit);
        errorView.setOnClickListener((v) -> onRetryClick(v));

        streetAddressLayout = findViewById(R.id.user_info_edit_firstname_layout);

        streetAddressField = findViewById(R.id.user_info_edit_firstname);

        postalCodeLayout = findViewById(R.id.user_info_edit_streetaddress_layout);
        postalCodeField = findViewById(R.id.user_info_edit_streetaddress);

        cityLayout = findViewById(R.id.user_info_edit_cityname_layout);
        cityField = findViewById(R.id.user_info_edit_cityname);

        phoneLayout = findViewById(R.id.user_info_edit_phone_layout);
        phoneField = findViewById(R.id.user_info_edit_phone);

        emailLayout = findViewById(R.id.user_info_edit_email_layout);
        emailField = findViewById(R.id.user_info_edit_email);

        // Refresh the menu whenever any field changes.
        TextWatcher changeWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        // One watcher serves all five fields; each menu refresh re-runs hasChanges and the
        // highlights.
        streetAddressField.addTextChangedListener(changeWatcher);
        postalCodeField.addTextChangedListener(changeWatcher);
        cityField.addTextChangedListener(changeWatcher);
        phoneField.addTextChangedListener(changeWatcher);
        emailField.addTextChangedListener(changeWatcher);

        // The title stays the layout default unless a non-empty name was passed.
        if (!memberId.isEmpty() && memberName != null && !memberName.isEmpty()) {
            setTitle(memberName);
        }
        
        // onConfirm does nothing; only cancelling triggers fetchProfile.
        infoDialog = new UserInfoDialogFragment();
        infoDialog.setListener(new UserInfoDialogFragment.UserInfoListener() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onCancel() {
                fetchProfile();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.user_info_edit, menu);
        // Kept so hasChanges and onPrepareOptionsMenu can toggle it.
        saveMenuItem = menu.findItem(R.id.user_info_menu_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.user_info_menu_save) {
            // validateInputs returns true on failure; then the keyboard is hidden and the field
            // errors stay shown.
            boolean invalid = validateInputs();
            if (!invalid) {
                saveProfile();
            } else {
                hideKeyboard(streetAddressField);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible only when loaded, changed and the four highlighted fields are valid; email is
        // checked only once save is tapped.
        boolean changes = hasChanges();
        saveMenuItem.setVisible(profileData != null && changes && updateFieldHighlights());

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but loadMember fetches only while profileData is null.
        loadMember();
    }

    @Override
    public boolean onSupportNavigateUp() {

        // Up and back both go through confirmDiscard.
        confirmDiscard();
        return true;
    }


    @Override
    public void onBackPressed() {

        confirmDiscard();
    }
}
