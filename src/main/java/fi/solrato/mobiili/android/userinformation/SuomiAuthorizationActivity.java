/*
 * Runs an authorization-code flow in a WebView. onCreate reads the client id, user id and redirect
 * URI from intent extras and installs a client that watches navigation; onResume builds the
 * authorize URL and loads it. The flow ends when the page navigates to the redirect URI or when
 * the main page fails to load, finishing with a result for the caller.
 */
package fi.solrato.mobiili.android.userinformation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.widget.ContentLoadingProgressBar;

import api.ServerConfig;

import app.base.BaseActivity;

import fi.solrato.mobiili.android.R;

import app.util.LocaleUtils;
import app.util.StringUtils;

/**
 * Opens the authorization page in a WebView. When the page redirects to the redirect URI,
 * the activity is closed and the authorization code is passed back to the caller
 * in the "code" intent extra.
 */
public class SuomiAuthorizationActivity extends BaseActivity {

    private WebView webView;
    private ContentLoadingProgressBar progressBar;
    private String clientId;
    private String userId;
    private String redirectUri;

    /**
     * Returns the asset manager of this activity's resources instead of the inherited
     * implementation.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_suomi_authorization_web);

        clientId = getIntent().getStringExtra("pt.saa.clientId");
        userId = getIntent().getStringExtra("pt.saa.userId");
        redirectUri = getIntent().getStringExtra("pt.saa.redirectUri");

        webView = findViewById(R.id.webView);

        // Applied before the page loads; the lang parameter added in onResume also comes from
        // LocaleUtils.
        LocaleUtils.applySavedLanguage();

        progressBar = findViewById(R.id.progressBar);

        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network instead of reusing cached pages.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.hide();
            }

            // A load error or HTTP error of the page itself ends the flow with RESULT_CANCELED and
            // no data; errors on sub-resources of the page are left to it.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onReceivedHttpError(WebView view,
                                            WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                if (!request.isForMainFrame()) return;
                new StringBuilder().append("Request: ").append(request.getUrl().toString());
                errorResponse.getStatusCode();
                errorResponse.getReasonPhrase();
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches by prefix on the full URL, so only the redirect URI followed directly by
                // ?error= or ?code= ends the flow; any other URL returns false and the WebView
                // loads it normally.
                boolean isErrorReply = url.startsWith(redirectUri + "?error=");
                boolean isOkReply = url.startsWith(redirectUri + "?code=");

                if (isErrorReply) {
                    setResult(RESULT_CANCELED);
                } else if (isOkReply) {
                    // Everything after ?code= becomes the code, including any further parameters.
                    // Example: for redirect URI R and URL R?code=abc&x=1 the extra is abc&x=1.
                    String code = url.substring((redirectUri + "?code=").length());
                    Intent result = new Intent();
                    result.putExtra("code", code);
                    setResult(RESULT_OK, result);
                } else {
                    return false;
                }

                finish();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loads only when nothing has been loaded yet, so resuming after a pause does not restart
        // the flow.
        if (StringUtils.isEmpty(webView.getUrl())) {
            // The redirect URI and user id are percent-encoded; the client id and language code
            // are inserted as they are.
            String url = String.format("%s/oauth/authorize?client_id=%s"
                            + "&response_type=code"
                            + "&redirect_uri=%s&user=%s&lang=%s",
                    ServerConfig.getVerificationUrl(),
                    clientId,
                    Uri.encode(redirectUri),
                    Uri.encode(userId),
                    LocaleUtils.getLanguageCode());

            webView.loadUrl(url);
        }
    }
}
