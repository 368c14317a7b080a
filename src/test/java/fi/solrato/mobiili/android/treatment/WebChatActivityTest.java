/*
 * Robolectric tests for WebChatActivity, which loads the logged-in user's chat page into a
 * WebView. The first test ends the chat through the page's own end link, asked of the stub server
 * over HTTP. It then hands the redirect to the activity's WebViewClient, which must close the
 * screen and clear the stored chat URL. The second test drives the WebChromeClient directly:
 * camera permission requests by origin, and a file chooser whose picker is cancelled.
 */
package fi.solrato.mobiili.android.treatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import fi.solrato.mobiili.android.AppTest;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.ChatSession;
import fi.solrato.mobiili.android.main.PoTeApp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.Account;
import stubs.server.ChatApi;

public class WebChatActivityTest extends AppTest {

    @Test
    public void webChatOpensTheSessionsPageAndClosesWhenTheChatEnds() throws Exception {
        Account account = logIn();
        WebChatActivity activity = Robolectric.buildActivity(WebChatActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        // The URL is loaded only once the chat session is known, so it can be null right after
        // setup.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();

        // the page's link that ends the chat sends the browser on
        HttpURLConnection end = (HttpURLConnection) new URL(page + "?end=1").openConnection();
        // Redirects are not followed, so the Location header, which may be relative, can be read
        // and resolved against the page URL the way a browser would.
        end.setInstanceFollowRedirects(false);
        Uri next = Uri.parse(new URL(new URL(page), end.getHeaderField("Location")).toString());
        // The request is marked as a main-frame redirect without a gesture, as the server's answer
        // to the end link would be. Returning true means the activity handles it instead of the
        // WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return next; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        }));

        assertTrue(activity.isFinishing());
        // The stored chat URL is cleared to an empty string, and the server side shows the
        // conversation as CLOSED.
        assertEquals("", PoTeApp.getSingleton(ChatSession.class).getChatUrl());
        assertEquals("CLOSED", ChatApi.conversations(account).get(0).status);
    }

    /** A camera request from the origin; tells whether it was granted. */
    private static boolean cameraGranted(WebView web, String origin) {
        // A one-element array lets the anonymous class record the grant. deny() leaves it false,
        // and so does a request that is never answered.
        boolean[] granted = new boolean[1];
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = true; }
            @Override public void deny() { }
        });
        return granted[0];
    }

    @Test
    public void onlyTheChatGetsTheCameraAndACancelledPickerAnswersThePage() {
        logIn();
        WebChatActivity activity = Robolectric.buildActivity(WebChatActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        Uri chat = Uri.parse(shadowOf(web).getLastLoadedUrl());

        // a link in the chat took the page to another site
        web.loadUrl("https://elsewhere.example/page");
        assertFalse(cameraGranted(web, "https://elsewhere.example/"));
        // The camera is granted only to an origin made of the chat page's scheme and authority,
        // even after the WebView has moved elsewhere.
        assertTrue(cameraGranted(web, chat.getScheme() + "://" + chat.getEncodedAuthority() + "/"));

        Uri[][] picked = new Uri[1][];
        boolean[] answered = new boolean[1];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> {
            picked[0] = value;
            answered[0] = true;
        }, null);
        // Cancelling the picker the chat started must still answer the page's callback, with null,
        // so the page is not left waiting for a file.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertTrue(answered[0]);
        assertNull(picked[0]);
    }
}
