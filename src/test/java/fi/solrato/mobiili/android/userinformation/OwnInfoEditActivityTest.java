/*
 * Robolectric tests of the own-details edit screen, each starting from a logged-in user. open
 * builds the activity and waits for its loading view to go away. type and fill enter text and
 * drain the main looper so the screen reacts, and saveVisible reads the save item of the options
 * menu. The tests check when saving is offered and that saved values come back on reopening. They
 * also check that an invalid postal code and email block saving with field errors, that leaving
 * with unsaved edits asks first, and that logging out removes the server account and the local
 * login state.
 */
package fi.solrato.mobiili.android.userinformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import app.util.PrefsStore;

import fi.solrato.mobiili.android.AppTest;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.userinformation.requests.ProfileDetails;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Account;

public class OwnInfoEditActivityTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume. Waiting until the loading view
     * is GONE means the profile has been loaded into the fields, so later typing counts as a
     * change against the loaded values.
     */
    private OwnInfoEditActivity open(Intent intent) {
        ActivityController<OwnInfoEditActivity> controller = Robolectric.buildActivity(OwnInfoEditActivity.class, intent).setup();
        OwnInfoEditActivity activity = controller.get();
        waitUntil(() -> activity.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        return activity;
    }

    private static void type(OwnInfoEditActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        // Setting text may post work, such as refreshing the menu; idling the main looper runs it
        // before the caller checks whether save is visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(OwnInfoEditActivity activity, int field) {
        return ((EditText) activity.findViewById(field)).getText().toString();
    }

    /**
     * Enters every field in a fixed order: the street address goes into lastNameField and the city
     * into firstNameField, which the assertions on the reopened screen rely on.
     */
    private static void fill(OwnInfoEditActivity activity, String postalCode, String email) {
        type(activity, R.id.lastNameField, "Mannerheimintie 1");
        type(activity, R.id.postalCodeField, postalCode);
        type(activity, R.id.firstNameField, "Helsinki");
        type(activity, R.id.phoneField, "+358401234567");
        type(activity, R.id.emailField, email);
    }

    private static boolean saveVisible(OwnInfoEditActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_save).isVisible();
    }

    @Test
    public void editedDetailsAreKeptAfterReopening() {
        logIn();
        OwnInfoEditActivity activity = open(new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logoutButton).getVisibility());
        // A freshly loaded screen has no changes, so save starts hidden.
        assertFalse(saveVisible(activity));

        fill(activity, "00100", "maija@example.com");
        // a two-letter street address is valid
        type(activity, R.id.lastNameField, "Ab");
        assertTrue(saveVisible(activity));
        // The full address still differs from the loaded profile, so save stays offered.
        type(activity, R.id.lastNameField, "Mannerheimintie 1");
        assertTrue(saveVisible(activity));
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The saved values become the loaded ones, so nothing counts as changed any more.
        waitUntil(() -> !saveVisible(activity));
        // Saving leaves the screen open; only the save item goes away.
        assertFalse(activity.isFinishing());

        // Opened again from the chat: the log-out button is hidden.
        OwnInfoEditActivity reopened = open(new Intent().putExtra(OwnInfoEditActivity.showLogOutExtra, false));
        // A new activity loads the profile again, so each field shows the value saved by the first
        // one.
        assertEquals("+358401234567", text(reopened, R.id.phoneField));
        assertEquals("Mannerheimintie 1", text(reopened, R.id.lastNameField));
        assertEquals("00100", text(reopened, R.id.postalCodeField));
        assertEquals("Helsinki", text(reopened, R.id.firstNameField));
        assertEquals("maija@example.com", text(reopened, R.id.emailField));
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.logoutButton).getVisibility());
    }

    @Test
    public void invalidFieldsAreMarkedAndNotSaved() {
        logIn();
        OwnInfoEditActivity activity = open(new Intent());
        // '001' and 'maija@' are rejected by the save checks, as the errors below show, while the
        // phone and address values pass.
        fill(activity, "001", "maija@");
        // The highlight rules pass, so save shows; the save checks stop it.
        assertTrue(saveVisible(activity));
        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertEquals(activity.getString(R.string.common_err_postal_code),
                ((TextInputLayout) activity.findViewById(R.id.postalCodeLayout)).getError());
        assertEquals(activity.getString(R.string.common_err_email),
                ((TextInputLayout) activity.findViewById(R.id.emailLayout)).getError());
        assertNull(((TextInputLayout) activity.findViewById(R.id.phoneLayout)).getError());
        assertNull(((TextInputLayout) activity.findViewById(R.id.lastNameLayout)).getError());
        // Reading the profile back shows nothing reached the server: the mobile number is still
        // the empty one the logged-in account starts with.
        ProfileDetails.Data stored = (ProfileDetails.Data) await(PoTeApp.getSingleton(ProfileDetails.class).fetchProfileDetails());
        assertEquals("", stored.getMobileNumber());
    }

    @Test
    public void leavingWithUnsavedChangesAsks() {
        logIn();
        OwnInfoEditActivity activity = open(new Intent());
        // One changed field is enough to count as an unsaved change.
        type(activity, R.id.phoneField, "+358401234567");

        // Back does not finish at once: it shows a confirmation dialog and the activity stays
        // open.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The positive button confirms leaving, after which the activity finishes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void logOutDeletesTheProfileAndLocalData() {
        Account account = logIn();
        OwnInfoEditActivity activity = open(new Intent());

        // The log-out button first asks for confirmation, and the positive button goes ahead.
        activity.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);

        // After log-out the server has no account for the username, the session is ended and the
        // registration flag is cleared.
        assertNull(server.account(account.username));
        assertFalse(PoTeApp.getSingleton(Session.class).isLoggedIn());
        assertFalse(PrefsStore.getBooleanPref("registration_done_2"));
    }
}
