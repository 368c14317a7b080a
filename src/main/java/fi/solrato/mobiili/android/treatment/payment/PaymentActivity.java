/*
 * Shows the amount due for a pending order and lets the user go on to card payment. Each onResume
 * calls loadPaymentInfo, which hides the content, fetches the pending transaction for the order id
 * from the intent extras and fills the views when the reply arrives. The details button then
 * starts CardPaymentActivity with the same order id and closes this screen.
 */
package fi.solrato.mobiili.android.treatment.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.treatment.payment.requests.PaymentInfo;
import fi.solrato.mobiili.android.util.CmdError;

import app.util.StringUtils;

import operation.ResultCallback;

import app.base.BaseActivity;

public class PaymentActivity extends BaseActivity {

    private ContentLoadingProgressBar progressBar;
    private View contentView;
    private TextView amountView;
    private TextView statusView;
    private TextView reasonView;
    private View detailsButton;
    private String orderId;

    private void loadPaymentInfo() {
        contentView.setVisibility(View.GONE);
        progressBar.show();
        detailsButton.setVisibility(View.GONE);
        PoTeApp.getSingleton(PaymentInfo.class).fetchPending(orderId).subscribe(new ResultCallback<PaymentInfo.PendingTransactionResponse>() {

            // Defined on the callback so it can serve as the button's click listener. Finishing
            // here means that going back from card payment does not return to this screen.
            private void openCardPayment(View view) {
                final Intent intent = new Intent(PaymentActivity.this, CardPaymentActivity.class);
                intent.putExtra("pt.pa.orderId", orderId);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(CmdError error) {
                progressBar.hide();
                // A server message is shown as is, otherwise a generic not-available message;
                // either way the activity closes.
                if (error.hasErrorMessage()) {
                    showErrorDialogAndFinish(error.getErrorMessage());
                } else {
                    showErrorDialogAndFinish(getString(R.string.payment_not_available_dialog_generic));
                }
            }

            @Override
            public void onSuccess(PaymentInfo.PendingTransactionResponse response) {
                amountView.setText(response.getAmount());
                // Insurance takes precedence: when an insurance value is present, the KELA reason
                // is not checked. The reason appears only when the amount string equals the KELA
                // string exactly, and it shows the original amount.
                if (StringUtils.isNotBlank(response.getInsurance())) {
                    statusView.setText(R.string.payment_insurance);
                } else if (StringUtils.isNotBlank(response.getKela()) && response.getAmount().equals(response.getKela())) {
                    reasonView.setText(getString(R.string.payment_reason_kela, response.getOriginal()));
                    reasonView.setVisibility(View.VISIBLE);
                }
                contentView.setVisibility(View.VISIBLE);
                progressBar.hide();
                detailsButton.setVisibility(View.VISIBLE);
                // The button is shown and wired only after a successful fetch, so card payment
                // cannot start without payment info.
                detailsButton.setOnClickListener(this::openCardPayment);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        final Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras, orderId stays null and is passed to the fetch as null.
        final Bundle args = getIntent().getExtras();
        if (args != null) {
            orderId = args.getString("pt.pa.orderId");
        }

        contentView = findViewById(R.id.content);
        statusView = findViewById(R.id.status);
        amountView = findViewById(R.id.payment_amount);
        reasonView = findViewById(R.id.payment_reason);
        progressBar = findViewById(R.id.progress_bar);
        detailsButton = findViewById(R.id.details_button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPaymentInfo();
    }
}
