package fi.solrato.mobiili.android.treatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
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
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();

        // the page's link that ends the chat sends the browser on
        HttpURLConnection end = (HttpURLConnection) new URL(page + "?end=1").openConnection();
        end.setInstanceFollowRedirects(false);
        Uri next = Uri.parse(new URL(new URL(page), end.getHeaderField("Location")).toString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return next; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        }));

        assertTrue(activity.isFinishing());
        assertEquals("", PoTeApp.getSingleton(ChatSession.class).getChatUrl());
        assertEquals("CLOSED", ChatApi.conversations(account).get(0).status);
    }
}
