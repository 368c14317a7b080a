/*
 * Shows the banks available for identification and starts the identification flow for the one the
 * user picks. Each onResume calls loadBanks. That method first gets a client-credentials token and
 * stores it in the Session singleton, and only then fetches the bank list. The list fills the
 * header, the body text, an optional link and up to twenty logo buttons. Tapping a logo opens
 * IsbFlowActivity with that bank's provider id and finishes this screen. A failure in either
 * request shows a retry Snackbar, and retry restarts from the token step.
 */
package fi.solrato.mobiili.android.registration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bankdata.BankInfo;

import bankdata.BankListResponse;

import bankapi.BankListModel;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.login.requests.GetAccessToken;
import fi.solrato.mobiili.android.main.MainActivity;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.util.CmdError;

import java.util.List;

import app.util.StringUtils;

import operation.ResultCallback;

import app.base.BaseActivity;

public class BankSelectionActivity extends BaseActivity {

    private ProgressBar progressBar;
    private TextView titleView;
    private TextView linkView;
    private TextView bodyView;
    /**
     * Set only when the bank list response has both a nonblank link text and a nonblank link URL.
     * While it is null, openCustomUrl falls back to the URL from the string resource.
     */
    private String customUrl;

    /**
     * Banks map to buttons by position: bank i in the response gets buttonIds[i]. Banks after the
     * twentieth get no button, and buttons with no bank keep the visibility set in the layout.
     */
    private static final int[] buttonIds = new int[] {
        R.id.bankButton1, R.id.bankButton2, R.id.bankButton3, R.id.bankButton4, R.id.bankButton5,
        R.id.bankButton6, R.id.bankButton7, R.id.bankButton8, R.id.bankButton9, R.id.bankButton10,
        R.id.bankButton11, R.id.bankButton12, R.id.bankButton13, R.id.bankButton14, R.id.bankButton15,
        R.id.bankButton16, R.id.bankButton17, R.id.bankButton18, R.id.bankButton19, R.id.bankButton20,
    };

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this screen. If nothing lies beneath it in the task,
        // leaving would close the app, so MainActivity is started in its place.
        super.onBackPressed();
        // Go back to main activity
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_selection);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_24dp);
        progressBar = findViewById(R.id.progressBar);
        bodyView = findViewById(R.id.bankInfoText);
        titleView = findViewById(R.id.bankHeader);
        linkView = findViewById(R.id.otherBankButton);
        linkView.setOnClickListener(view -> openCustomUrl(view));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just on creation, so coming back from the browser or another
        // screen requests the token and the list again.
        loadBanks();
    }

    private void loadBanks() {
        // Stays visible through both requests; each success and error callback hides it.
        progressBar.setVisibility(View.VISIBLE);
        // The two requests are chained: fetchBanks is issued only from the token request's success
        // callback.
        PoTeApp.getSingleton(GetAccessToken.class).loginWithClientCredentials().subscribe(new ResultCallback<GetAccessToken.Token>() {
            @Override
            public void onSuccess(GetAccessToken.Token result) {
                Session session = PoTeApp.getSingleton(Session.class);
                // The client token is stored as the session access token before fetchBanks is
                // issued, since the list request is only made inside this success branch.
                session.setAccessToken(result.getAccessToken().getBytes(), result.getUserId());
                PoTeApp.getSingleton(BankListModel.class).fetchBanks().subscribe(new ResultCallback<BankListResponse>() {
                    @Override
                    public void onSuccess(BankListResponse result) {
                        progressBar.setVisibility(View.GONE);
                        if (StringUtils.isNotBlank(result.getTitle())) {
                            titleView.setText(result.getTitle());
                        }
                        else {
                            titleView.setVisibility(View.GONE);
                        }
                        if (StringUtils.isNotBlank(result.getLinkText()) && StringUtils.isNotBlank(result.getLinkUrl())) {
                            linkView.setText(result.getLinkText());
                            customUrl = result.getLinkUrl();
                            linkView.setVisibility(View.VISIBLE);
                        }
                        else {
                            linkView.setVisibility(View.GONE);
                        }
                        if (StringUtils.isNotBlank(result.getBody())) {
                            bodyView.setText(result.getBody());
                        }
                        else {
                            bodyView.setVisibility(View.GONE);
                        }
                        List<BankInfo> banks = result.getBanks();
                        // The loop stops at whichever list is shorter. With 25 banks, all 20
                        // buttons are filled. With 3 banks, only buttons 1 to 3 are shown.
                        for (int i = 0; i < banks.size() && i < buttonIds.length; i++) {
                            final BankInfo bank = banks.get(i);
                            final ImageButton button = findViewById(buttonIds[i]);
                            // Glide loads the logo asynchronously into the button, so the buttons
                            // can become visible before their images arrive.
                            Glide.with(button).asDrawable().load(bank.getLogoUrl()).into(button);
                            // bank is a final local created on each iteration, so every listener
                            // captures its own BankInfo.
                            button.setOnClickListener(view -> openBank(bank, view));
                            button.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(CmdError err) {
                        progressBar.setVisibility(View.GONE);
                        // The Snackbar is anchored to the toolbar and is indefinite, so it stays
                        // until the user retries or dismisses it.
                        Snackbar.make(findViewById(R.id.toolbar), R.string.registration_isbBanksLoadFailed, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, view -> retry(view)).show();
                    }

                    private void retry(View view) {
                        // Retrying from the list request still goes through loadBanks, so a fresh
                        // client token is requested as well.
                        loadBanks();
                    }

                    private void openBank(BankInfo bank, View view) {
                        Intent intent = new Intent(BankSelectionActivity.this, IsbFlowActivity.class);
                        intent.putExtra("provider_id", bank.getProviderId());
                        startActivity(intent);
                        // Finishing here means pressing back in the identification flow does not
                        // return to the bank list.
                        finish();
                    }

                });
            }

            @Override
            public void onError(CmdError err) {
                progressBar.setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.toolbar), R.string.registration_isbBanksLoadFailed, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, view -> retry(view)).show();
            }

            private void retry(View view) {
                loadBanks();
            }

        });

    }

    private void openCustomUrl(View view) {
        // Starts from the string-resource URL and switches to the server-provided link only when
        // one was stored.
        Uri page = Uri.parse(getString(R.string.registration_otherBankUrl));
        if (customUrl != null) {
            page = Uri.parse(customUrl);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, page);
        // resolveActivity returns null when no installed app handles ACTION_VIEW for the URI; the
        // tap then does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
