/*
 * Shows an order's card payment form in a WebView and confirms the result. onResume fetches the
 * form for the intent's order id and posts it, and the WebViewClient watches for the provider's
 * result redirects. A success redirect starts checkStatus, which passes each status to
 * handleStatus, and handleStatus polls again while the payment is pending. A confirmed payment is
 * recorded on the shared ChatTaskModel before the activity closes, and every failure path shows an
 * error dialog and closes it.
 */
package fi.solrato.mobiili.android.treatment.payment;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.widget.ContentLoadingProgressBar;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.treatment.ChatTaskModel;
import fi.solrato.mobiili.android.treatment.payment.requests.GetPaymentForm;
import fi.solrato.mobiili.android.treatment.payment.requests.GetPaymentStatus;
import fi.solrato.mobiili.android.util.CmdError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.util.LocaleUtils;
import app.util.StringUtils;

import operation.ResultCallback;

import app.base.BaseActivity;

public class CardPaymentActivity extends BaseActivity {

    private WebView webView;
    private String orderId;
    /**
     * Counts pending replies that were already re-polled. checkStatus and handleStatus share it
     * and nothing resets it, so the limit covers the whole activity.
     */
    private int pollCount;
    private ContentLoadingProgressBar progressBar;

    private void handleStatus (GetPaymentStatus.StatusCode status) {
        if (status == GetPaymentStatus.StatusCode.PENDING) {
            // Poll again every second, at most 30 times
            if (pollCount++ < 30) {
                // The postfix increment compares first, so values 0 to 29 schedule a retry.
                // Counting the first check, the status is fetched at most 31 times, and a 31st
                // pending reply fails. postDelayed runs checkStatus on the UI thread after 1000
                // ms.
                webView.postDelayed(this::checkStatus, 1000);
            } else {
                removeOverlayView();
                showErrorDialogAndFinish(getString(R.string.error_dialog_generic));
            }
        } else if (status == GetPaymentStatus.StatusCode.ERROR || status == GetPaymentStatus.StatusCode.CANCELED) {
            removeOverlayView();
            showErrorDialogAndFinish(getString(R.string.error_dialog_generic));
        } else {
            // Any status other than PENDING, ERROR or CANCELED counts as paid, and the order id is
            // stored as a CARD payment before finishing.
            removeOverlayView();
            PoTeApp.getSingleton(ChatTaskModel.class).setPayment(ChatTaskModel.PaymentType.CARD, orderId);
            finish();
        }
    }

    /**
     * A request error ends the flow like a failed payment. Any reply goes to handleStatus, which
     * may schedule this method again.
     */
    private void checkStatus() {
        PoTeApp.getSingleton(GetPaymentStatus.class).fetchStatus(orderId).subscribe(new ResultCallback<GetPaymentStatus.Status>() {
            @Override
            public void onError(CmdError error) {
                removeOverlayView();
                showErrorDialogAndFinish(getString(R.string.error_dialog_generic));
            }

            @Override
            public void onSuccess(GetPaymentStatus.Status result) {
                CardPaymentActivity.this.handleStatus(result.getStatusCode());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public AssetManager getAssets() {
        // Take the assets from the activity's own resources
        return getResources().getAssets();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_payment);

        orderId = getIntent().getExtras().getString("pt.pa.orderId");

        webView = findViewById(R.id.web_view);

        LocaleUtils.applySavedLanguage();

        progressBar = findViewById(R.id.web_view_progress);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.hide();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The success address is tested first because it also contains the generic result
                // address, so swapping the tests would turn every success into an error. Returning
                // true stops the WebView from loading the result page.
                if (url.contains("https://payment.prod.provider.example/transaction/resultsuccess")) {
                    showOverlayView();
                    checkStatus();
                    return true;
                } else if (url.contains("https://payment.prod.provider.example/transaction/result")) {
                    // Any other result redirect is treated as a failed or aborted payment.
                    showErrorDialogAndFinish(getString(R.string.error_dialog_generic));
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The form is fetched only while the WebView has no page, so resuming after the form or
        // provider page is showing does not post the form again.
        if (StringUtils.isEmpty(webView.getUrl())) {
            PoTeApp.getSingleton(GetPaymentForm.class).fetchForm(orderId).subscribe(new ResultCallback<GetPaymentForm.PaymentFormResponse>() {
                @Override
                public void onError(CmdError error) {
                    showErrorDialogAndFinish(getString(R.string.error_dialog_generic));
                }

                @Override
                public void onSuccess(GetPaymentForm.PaymentFormResponse result) {
                    // Builds a form-encoded body that skips blank values and URL-encodes only the
                    // values, with a trailing ampersand left in. For fields a="1 2" and b="" the
                    // body is "a=1+2&".
                    final StringBuilder postData = new StringBuilder();
                    for (final String key : result.getFields().keySet()) {
                        String value = result.getFields().get(key);
                        if (StringUtils.isNotBlank(value)) {
                            try {
                                postData.append(key)
                                        .append("=")
                                        .append(URLEncoder.encode(value, "UTF-8"))
                                        .append("&");
                            } catch (UnsupportedEncodingException ex) {
                                // Never happens, UTF-8 is a valid encoding
                            }
                        }
                    }
                    webView.postUrl(result.getAction(), postData.toString().getBytes());
                }
            });
        }
    }
}
