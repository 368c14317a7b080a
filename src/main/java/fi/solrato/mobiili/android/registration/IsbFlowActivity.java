/*
 * Runs the bank identification inside a WebView for the provider id that BankSelectionActivity
 * passes in. loadIsbInit asks the server for the start URL and loads it. Every navigation and
 * resource request then goes through handleRedirectUrl, which looks for the return address
 * containing "/potedigi-api". An error or cancel in that address finishes the activity. A code
 * parameter is exchanged through GetIsbToken for UserRegistrationData, which is stored as an app
 * singleton for ChoosePinActivity before this screen closes. Because the WebView can call the
 * interception hook off the main thread, every action taken on a redirect is posted through
 * loadingView.
 */
package fi.solrato.mobiili.android.registration;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.MainActivity;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.registration.requests.GetIsbToken;
import fi.solrato.mobiili.android.registration.requests.IsbInit;
import fi.solrato.mobiili.android.registration.requests.UserRegistrationData;
import fi.solrato.mobiili.android.util.CmdError;

import java.io.ByteArrayInputStream;

import app.util.LocaleUtils;
import app.util.StringUtils;

import operation.ResultCallback;

import app.base.BaseActivity;

public class IsbFlowActivity extends BaseActivity {

    private WebView webView;
    private View loadingView;
    /**
     * Stays null when the intent has no extras. loadIsbInit then does nothing, and the WebView
     * stays empty.
     */
    private String providerId;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_isb_flow);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_24dp);
        if (getIntent() != null && getIntent().getExtras() != null) {
            providerId = getIntent().getExtras().getString("provider_id");
        }
        loadingView = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        LocaleUtils.applySavedLanguage();
        // JavaScript is turned on for every page in the flow; alerts from those pages are handled
        // by the WebChromeClient below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Together with onPageStarted, this keeps the loading indicator visible only while
                // a page is loading.
                loadingView.setVisibility(View.GONE);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                loadingView.setVisibility(View.VISIBLE);
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (handleRedirectUrl(url)) {
                    return new EmptyWebResponse();
                }
                return null;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating to the redirect address.
                return handleRedirectUrl(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The page's alert text is shown as a Snackbar. confirm() lets the page's alert
                // call return, and returning true suppresses the WebView's default dialog.
                Snackbar.make((View) loadingView.getParent(), message, Snackbar.LENGTH_LONG).show();
                result.confirm();
                return true;
            }
        });
        loadIsbInit();
    }

    private void loadIsbInit() {
        if (StringUtils.isNotBlank(providerId)) {
            loadingView.setVisibility(View.VISIBLE);
            PoTeApp.getSingleton(IsbInit.class).initWithIdpId(providerId).subscribe(new ResultCallback<IsbInit.Response>() {
                @Override
                public void onSuccess(IsbInit.Response response) {
                    loadingView.setVisibility(View.GONE);
                    // Only provider ids containing this substring get the wide viewport; every
                    // other provider uses the default setting.
                    if (providerId.contains("danske")) {
                        webView.getSettings().setUseWideViewPort(true);
                    }
                    webView.loadUrl(response.getUrl());
                }

                @Override
                public void onError(CmdError err) {
                    loadingView.setVisibility(View.GONE);
                    // Retry calls loadIsbInit again with the same providerId.
                    Snackbar.make(loadingView, R.string.registration_isbBanksLoadFailed, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, view -> retry(view)).show();
                }

                private void retry(View view) {
                    loadIsbInit();
                }

            });
        }
    }


    /**
     * If the intercepted URL is the redirect back from the identification service, finish this activity
     * on a cancel or error, or exchange the received authorization code for registration data.
     * Otherwise let the webView load the URL.
     * @param url The URL that is about to be loaded
     * @return Boolean indicating if the URL got intercepted
     */
    private boolean handleRedirectUrl(String url) {
        // Check if the provider signaled a cancel:
        if (url != null && (url.contains("/potedigi-api?error=") || url.contains("/potedigi-api?error=") || url.contains("error=cancel") || url.contains("errorCode=identification_cancel"))) {
            // finish is posted to the main thread because this check can run on the WebView's
            // background thread.
            loadingView.post(() -> finish());
            return true;
        }
        // Error and cancel markers are checked first, so an address with "?error=" never reaches
        // this branch. For example, ".../potedigi-api?code=abc&state=xyz" is exchanged with code
        // "abc" and state "xyz". An address with no code parameter simply finishes the activity.
        if (url != null && url.contains("/potedigi-api")) {
            // Extract registration code from the URL so it can be exchanged with a token later
            Uri uri = Uri.parse(url);
            final String code = uri.getQueryParameter("code");
            // The state parameter is passed on and may be null.
            final String state = uri.getQueryParameter("state");
            if (code != null) {
                loadingView.post(() -> exchangeIsbToken(code, state));
            }
            else {
                loadingView.post(() -> finish());
            }
            return true;
        }
        return false;
    }

    // Exchanges the intercepted authorization code for registration data
    private void exchangeIsbToken(String code, String state) {
        loadingView.setVisibility(View.VISIBLE);
        // Sends the code together with the provider id chosen at bank selection and the state,
        // which may be null.
        PoTeApp.getSingleton(GetIsbToken.class).sendRegistration(code, providerId, state).subscribe(new ResultCallback<UserRegistrationData>() {
            @Override
            public void onSuccess(UserRegistrationData userRegistrationData) {
                loadingView.setVisibility(View.GONE);
                // Publishing the data as a singleton is how ChoosePinActivity receives it through
                // getSingleton(UserRegistrationData.class).
                PoTeApp.putSingleton(userRegistrationData);
                Intent intent = new Intent(IsbFlowActivity.this, ChoosePinActivity.class);
                startActivity(intent);
                // Finishing means pressing back on the PIN screen does not return to the completed
                // web flow.
                finish();
            }

            @Override
            public void onError(CmdError err) {
                loadingView.setVisibility(View.GONE);
                showErrorDialogAndFinish(getString(R.string.registration_genericError));
            }

        });
    }

    /**
     * An empty text/plain body in UTF-8 gives the WebView nothing to render for an intercepted
     * request.
     */
    private static class EmptyWebResponse extends WebResourceResponse {
        EmptyWebResponse() {
            super("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
        }
    }

}
