/*
 * Shows one family member, chosen by the id in the launching intent, and offers editing, Kela card
 * management and removal. Each onResume fetches the whole family list again and picks the member
 * with that id. From that member it sets the title, preferring a name stored in Session, sets the
 * delete button's visibility from the Session flag, and then fetches the Kela card to style the
 * card button. hasChildDetails starts from the intent extra, is replaced from the Session flag
 * once the list loads, and is passed on to FamilyMemberEditActivity. Removal goes through a
 * confirmation dialog, the delete request and then removal of the member's Session flag; a missing
 * member or a failed list fetch closes the screen.
 */
package fi.solrato.mobiili.android.userinformation;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.userinformation.requests.KelaCard;
import fi.solrato.mobiili.android.util.CmdError;

import java.util.List;

import family.ChildDeleteRequest;
import family.FamilyListRequest;
import family.FamilyMember;

import app.base.BaseActivity;
import app.util.StringUtils;

import operation.ResultCallback;
import operation.ResultListener;

public class FamilyMemberDetailsActivity extends BaseActivity {

    /**
     * Intent extra keys used by AddFamilyMemberActivity and by the edit and Kela card screens this
     * activity opens.
     */
    public static String EXTRA_CHILD_ID = "pt.fmda.childId";
    public static String EXTRA_CHILD_NAME = "pt.fmda.childName";
    public static String EXTRA_CHILD_DETAILS = "pt.fmda.childDetails";
    public static String EXTRA_CHILD_NAMELESS = "pt.fmda.childNameless";

    /**
     * Read once from the intent; childId selects the member from each fetched list and is sent
     * with the edit, Kela card and delete actions.
     */
    private String childId;
    private String childName;

    private TextView deleteButton;
    private TextView kelaCardButton;
    private TextView kelaCardHint;

    /**
     * Kept as the inverse of the delete button's visibility: true means the button is hidden.
     */
    private boolean hasChildDetails;
    /**
     * Set when the member arrives marked nameless; onResume shows the info dialog once and then
     * clears it.
     */
    private boolean childNameless;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        childId = getIntent().getStringExtra(EXTRA_CHILD_ID);
        childName = getIntent().getStringExtra(EXTRA_CHILD_NAME);
        // Both booleans default to false when the extra is absent, so in that case the delete
        // button starts out visible.
        hasChildDetails = getIntent().getBooleanExtra(EXTRA_CHILD_DETAILS, false);
        childNameless = getIntent().getBooleanExtra(EXTRA_CHILD_NAMELESS, false);

        setContentView(R.layout.activity_family_member_details);

        TextView debugText = findViewById(R.id.fmd_debug_text);
        debugText.setText(getResources().getString(R.string.faf_test, 12, 12));

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.fmd_edit_details).setOnClickListener(this::onEditClick);
        deleteButton = findViewById(R.id.fmd_remove_child);
        deleteButton.setOnClickListener(v -> showDeleteConfirmation());
        // This is only the initial visibility; onResume replaces it from the Session flag once the
        // list loads.
        if (hasChildDetails) {
            deleteButton.setVisibility(View.INVISIBLE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.fmd_manage_kela_card).setOnClickListener(this::onKelaCardClick);
        kelaCardButton = findViewById(R.id.fmd_manage_kela_card);
        kelaCardHint = findViewById(R.id.fmd_manage_kela_card_hint);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.family_member, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.menu_fm_delete) {
            showDeleteConfirmation();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is fetched again on every resume, including the return from the edit or Kela
        // card screens.
        showOverlayView();
        PoTeApp.getSingleton(FamilyListRequest.class).fetchFamily()
                .subscribe(new ResultCallback<List<FamilyMember>>() {
                    @Override
                    public void onSuccess(List<FamilyMember> result) {
                        removeOverlayView();

                        FamilyMember data = null;
                        // A null list is handled like a list without the member and ends in
                        // onError(null).
                        if (result != null) {
                            for (FamilyMember item : result) {
                                // The search stops at the first item whose id equals childId.
                                if (item.getId().equals(childId)) {
                                    data = item;
                                    break;
                                }
                            }
                        }

                        if (data != null) {
                            String sessionName = PoTeApp.getSingleton(Session.class)
                                    .getExtra(data.getId());
                            // When the name stored in Session under the member id is blank, the
                            // member's own name is used instead.
                            if (!StringUtils.isNotBlank(sessionName)) {
                                sessionName = data.getName();
                            }
                            setTitle(sessionName);

                            // Cleared after showing the dialog so later resumes do not show it
                            // again.
                            if (childNameless) {
                                showInfoDialog();
                                childNameless = false;
                            }

                            // isFlagFalse on the completeness flag that AddFamilyMemberActivity
                            // stores as "true" or "false" decides the button: a true result shows
                            // it, otherwise it is hidden.
                            boolean shouldShowDelete = PoTeApp.getSingleton(Session.class)
                                    .isFlagFalse(data.getId());
                            if (!shouldShowDelete)
                                deleteButton.setVisibility(View.INVISIBLE);
                            else
                                deleteButton.setVisibility(View.VISIBLE);

                            // Keeps hasChildDetails in step with the delete button, so the edit
                            // screen receives the same state.
                            hasChildDetails = !shouldShowDelete;

                            // Fetched only after the member is found; the overlay is already
                            // removed, so this call does not block input.
                            PoTeApp.getSingleton(KelaCard.class).fetchKelaCard(childId)
                                    .subscribe(new ResultCallback<KelaCard.Data>() {
                                        @Override
                                        public void onSuccess(KelaCard.Data result) {
                                            // A card that is found gets the arrow icon and the
                                            // normal button text.
                                            Drawable icon = AppCompatResources.getDrawable(FamilyMemberDetailsActivity.this,
                                                    R.drawable.arrow);
                                            kelaCardButton.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                                            kelaCardButton.setText(R.string.fmd_kela_card_button);
                                        }

                                        @Override
                                        public void onError(CmdError error) {
                                            // Only an ERROR_DATA failure switches the button to
                                            // its passive text with an accent-tinted info icon and
                                            // hides the hint; any other error leaves the button as
                                            // laid out.
                                            if (error.getErrorType() == CmdError.ErrorType.ERROR_DATA) {
                                                Drawable icon = AppCompatResources.getDrawable(FamilyMemberDetailsActivity.this,
                                                        R.drawable.info);
                                                DrawableCompat.setTint(icon, ContextCompat
                                                        .getColor(FamilyMemberDetailsActivity.this, R.color.colorAccent));
                                                kelaCardButton.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                                                kelaCardButton.setText(R.string.fmd_kela_card_button_passive);
                                                kelaCardHint.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                        } else {
                            // A member missing from the list is handled like a failed fetch: the
                            // overlay is removed and the screen closes.
                            onError(null);
                        }
                    }

                    @Override
                    public void onError(CmdError error) {
                        removeOverlayView();
                        finish();
                    }
                });
    }

    /**
     * Used by both the delete button and the menu item; the negative button only dismisses the
     * dialog.
     */
    private void showDeleteConfirmation() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.fmd_delete_confirmation)
                .setPositiveButton(R.string.fmd_btn_delete, this::onDeleteConfirmed)
                .setNegativeButton(R.string.fmd_btn_cancel, null)
                .show();
    }

    private void showInfoDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.fmd_info_title)
                .setMessage(R.string.fmd_info_text)
                .setPositiveButton(R.string.fmd_btn_ok, null)
                .show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteChild();
    }

    private void onEditClick(View view) {
        Intent intent = new Intent(this, FamilyMemberEditActivity.class);
        intent.putExtra(EXTRA_CHILD_ID, childId);
        intent.putExtra(EXTRA_CHILD_NAME, childName);
        // hasChildDetails holds the latest Session flag if onResume has loaded the list, and
        // otherwise the intent extra.
        intent.putExtra(EXTRA_CHILD_DETAILS, hasChildDetails);
        startActivity(intent);
    }

    private void onKelaCardClick(View view) {
        Intent intent = new Intent(this, KelaCardDetailsActivity.class);
        intent.putExtra(EXTRA_CHILD_ID, childId);
        startActivity(intent);
    }

    private void deleteChild() {
        showOverlayView();

        PoTeApp.getSingleton(ChildDeleteRequest.class).removeChild(childId)
                .subscribe(new ResultListener() {
                    @Override
                    public void onSuccess(Object result) {
                        removeOverlayView();
                        // The member's Session flag is dropped only after the server confirms
                        // removal; a failed removal keeps the flag and leaves the screen open.
                        removeChildSession(childId);
                        finish();
                    }

                    @Override
                    public void onError(CmdError error) {
                        removeOverlayView();
                        showErrorDialog(getString(R.string.fmd_delete_error));
                    }
                });
    }

    /**
     * removeFlag runs before notifyDetailsChanged, so the change is signalled only after the flag
     * is gone.
     */
    private void removeChildSession(String pid) {
        PoTeApp.getSingleton(Session.class).removeFlag(pid);
        PoTeApp.getSingleton(Session.class).notifyDetailsChanged();
    }
}
