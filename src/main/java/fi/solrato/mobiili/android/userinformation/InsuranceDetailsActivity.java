/*
 * Shows and changes the INSURANCE_TERMS approval for the member id taken from the intent,
 * retitling the screen when that id is not blank. Each resume fetches the approval and sets the
 * switch from the first item, with the change listener detached meanwhile so the update is not
 * sent back. A user toggle sends the new value at once; if that fails, the switch is quietly put
 * back to its previous state.
 */
package fi.solrato.mobiili.android.userinformation;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.userinformation.requests.Approvals;
import fi.solrato.mobiili.android.userinformation.requests.ApprovalsUpdate;
import fi.solrato.mobiili.android.util.CmdError;

import java.util.List;

import app.base.BaseActivity;
import app.util.StringUtils;

import operation.ResultCallback;
import operation.ResultListener;

/**
 * Shows the insurance terms and lets the user accept or withdraw them.
 */
public class InsuranceDetailsActivity extends BaseActivity {

    /**
     * May be null or blank; passed as is to both the fetch and the update.
     */
    private String memberId;
    private Switch termsSwitch;


    /**
     * Shows an overlay while the request runs; checked is final because the error callback reverts
     * the switch to its opposite.
     */
    private void submitTerms(final boolean checked) {

        showOverlayView();

        PoTeApp.getSingleton(ApprovalsUpdate.class).updateApprovals("INSURANCE_TERMS", checked, memberId).subscribe(new ResultListener() {
            @Override
            public void onSuccess(Object result) {

                removeOverlayView();
            }

            @Override
            public void onError(CmdError error) {

                removeOverlayView();

                // The listener is removed while reverting so the revert is not sent as another
                // update, then reattached.
                termsSwitch.setOnCheckedChangeListener(null);
                termsSwitch.setChecked(!checked);
                termsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onTermsToggled(buttonView, isChecked));
            }
        });
    }

    private void onTermsToggled(CompoundButton buttonView, boolean isChecked) {

        submitTerms(isChecked);
    }


    @Override
    public boolean onSupportNavigateUp() {

        finish();
        return true;
    }


    // ------------------------------------------------------------------------
    // Activity overrides
    // ------------------------------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.insurance_details_activity);

        memberId = getIntent().getStringExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID);
        setSupportActionBar(findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        termsSwitch = findViewById(R.id.insurance_details_toggle);

        // If the font cannot be loaded, the switch keeps its default typeface.
        Typeface tf = ResourcesCompat.getFont(this, R.font.biopolitan_regular);
        if (tf != null) {
            termsSwitch.setTypeface(tf);
        }

        String termsText = getString(R.string.insurancedetails_termslinkmsg);
        TextView termsTextview = findViewById(R.id.insurance_details_subtitle);
        // The terms text is HTML; LinkMovementMethod makes its links tappable.
        termsTextview.setText(Html.fromHtml(termsText, 0));
        termsTextview.setMovementMethod(LinkMovementMethod.getInstance());

        // A family member gets a different title.
        if (StringUtils.isNotBlank(memberId)) {
            TextView tv = findViewById(R.id.insurance_details_title);
            tv.setText(R.string.insurancedetails_prompt);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Fetched on every resume, so the switch shows the stored value each time the screen comes
        // back.
        PoTeApp.getSingleton(Approvals.class).fetchApprovals("INSURANCE_TERMS", memberId).subscribe(new ResultCallback<List<Approvals.Data>>() {
            @Override
            public void onSuccess(List<Approvals.Data> item) {

                // Detach the listener while updating the switch.
                termsSwitch.setOnCheckedChangeListener(null);
                // An empty list leaves the switch off; otherwise only the first item's value
                // counts.
                termsSwitch.setChecked(item.size() > 0 && item.get(0).isValue());

                // Then listen to user-initiated toggle changes.
                termsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onTermsToggled(buttonView, isChecked));
            }
        });
    }
}
