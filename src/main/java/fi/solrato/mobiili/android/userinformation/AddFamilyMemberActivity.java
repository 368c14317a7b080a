/*
 * Runs the add-family-member flow. The add button fetches authorization data, keeps its session id
 * and opens SuomiAuthorizationActivity for a result. When that screen returns OK, the returned
 * code is exchanged for a FamilyMember, whose profile is then fetched before
 * FamilyMemberDetailsActivity opens. pendingSessionId is the only state carried between the two
 * halves, so the exchange relies on fetchAuthorization having succeeded earlier in this activity
 * instance. The overlay shown for the authorization fetch and for the code exchange is removed in
 * both callbacks of each. Failures end in an error dialog, except a failed profile lookup, which
 * closes the screen.
 */
package fi.solrato.mobiili.android.userinformation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.userinformation.requests.ProfileDetails;
import fi.solrato.mobiili.android.userinformation.requests.SuomiProcess;
import fi.solrato.mobiili.android.util.CmdError;

import family.AuthorizationRequest;
import family.FamilyMember;
import profile.ProfileDetailsById;

import app.base.BaseActivity;
import app.util.StringUtils;

import operation.ResultCallback;

public class AddFamilyMemberActivity extends BaseActivity {

    /**
     * Session id from the last successful fetchAuthorization; it stays null until then and is read
     * when the authorization result arrives.
     */
    private String pendingSessionId;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_family_member);

        TextView debugText = findViewById(R.id.faf_debug_text);
        debugText.setText(getResources().getString(R.string.faf_test, 12, 12));

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.faf_add_button).setOnClickListener(this::onAddButtonClick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4666 is the request code passed to startActivityForResult in startSuomiProcess; results
        // for any other request code go to the base class unchanged.
        if (requestCode == 4666) {
            if (resultCode == RESULT_OK) {
                showOverlayView();
                String code = data.getStringExtra("code");

                // pendingSessionId was saved when fetchAuthorization succeeded, so
                // the code is exchanged against the session that started this authorization.
                PoTeApp.getSingleton(AuthorizationRequest.class).exchangeCode(pendingSessionId, code)
                        .subscribe(new ResultCallback<FamilyMember>() {
                            @Override
                            public void onSuccess(FamilyMember member) {
                                removeOverlayView();

                                // A blank id in the exchanged member counts as a failure and shows
                                // the same error dialog as a failed exchange; the overlay is
                                // already removed at this point.
                                if (StringUtils.isNotBlank(member.getId())) {
                                    PoTeApp.getSingleton(ProfileDetailsById.class).fetchProfileDetailsById(member.getId())
                                            .subscribe(new ResultCallback<ProfileDetails.Data>() {
                                                @Override
                                                public void onSuccess(ProfileDetails.Data profile) {
                                                    Intent intent = new Intent(AddFamilyMemberActivity.this,
                                                            FamilyMemberDetailsActivity.class);
                                                    intent.putExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID, member.getId());
                                                    // Stores the completion state as the string "true"
                                                    // or "false" in Session under the member id;
                                                    // FamilyMemberDetailsActivity later reads this flag
                                                    // with isFlagFalse to decide whether its delete
                                                    // button shows.
                                                    storeSessionData(member.getId(),
                                                            profile.isComplete() ? "true" : "false");
                                                    intent.putExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_DETAILS, profile.isComplete());
                                                    intent.putExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_NAMELESS, member.isNameless());
                                                    startActivity(intent);
                                                    // Finishing takes this screen off the back stack, so
                                                    // going back from the details screen does not return
                                                    // here.
                                                    finish();
                                                }

                                                @Override
                                                public void onError(CmdError error) {
                                                    // A failed profile lookup after a successful
                                                    // exchange closes the screen without any dialog and
                                                    // without opening the details screen.
                                                    finish();
                                                }
                                            });
                                } else {
                                    showErrorDialog(getString(R.string.faf_error));
                                }
                            }

                            @Override
                            public void onError(CmdError error) {
                                removeOverlayView();
                                showErrorDialog(getString(R.string.faf_error));
                            }
                        });
            } else if (resultCode != RESULT_CANCELED) {
                showErrorDialog(getString(R.string.faf_error));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onAddButtonClick(View view) {
        startSuomiProcess();
    }

    /**
     * Starts the flow by fetching authorization data; the overlay blocks input until one of the
     * two callbacks runs.
     */
    private void startSuomiProcess() {
        showOverlayView();

        PoTeApp.getSingleton(SuomiProcess.class).fetchAuthorization()
                .subscribe(new ResultCallback<SuomiProcess.Data>() {
                    @Override
                    public void onSuccess(SuomiProcess.Data result) {
                        removeOverlayView();

                        // Saved before the launch so onActivityResult can exchange the returned
                        // code against this same session.
                        pendingSessionId = result.getSessionId();

                        Intent intent = new Intent(AddFamilyMemberActivity.this,
                                SuomiAuthorizationActivity.class);
                        intent.putExtra("pt.saa.userId", result.getUserId());
                        intent.putExtra("pt.saa.clientId", result.getClientId());
                        intent.putExtra("pt.saa.redirectUri", result.getRedirectUri());

                        // The outcome of this launch comes back through onActivityResult under
                        // request code 4666.
                        startActivityForResult(intent, 4666);
                    }

                    @Override
                    public void onError(CmdError error) {
                        removeOverlayView();
                        showErrorDialog(getString(R.string.faf_suomi_error));
                    }
                });
    }

    /**
     * The flag for pid is written first and notifyDetailsChanged is called after it, so the change
     * is signalled only once the new value is in place.
     */
    private void storeSessionData(String pid, String completeFlag) {
        PoTeApp.getSingleton(Session.class).putFlag(pid, completeFlag);
        PoTeApp.getSingleton(Session.class).notifyDetailsChanged();
    }

}
