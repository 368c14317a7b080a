/*
 * Shows a chat page in a WebView. The URL comes from the ChatSession singleton or, if that is
 * empty, from a ChatRequests call made with the session id. The Chrome client grants page
 * permission requests only to the chat host. It answers file inputs by opening a chooser that
 * offers gallery picking and, when allowed, camera capture; the result returns through
 * chooserLauncher, which passes URIs to the stored fileCallback. The WebView client catches
 * navigations: a session-end marker closes the activity, and answer-call links go to an outside
 * app. photoUri links camera intent creation to the result handling.
 */
package fi.solrato.mobiili.android.treatment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.ChatSession;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.treatment.requests.ChatRequests;
import fi.solrato.mobiili.android.util.CmdError;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import app.base.BaseActivity;
import app.util.DateUtils;
import app.util.StringUtils;

import operation.ResultCallback;

public class WebChatActivity extends BaseActivity
{
  private WebView webView;
  private ContentLoadingProgressBar progressBar;
  /**
   * The page's pending file request. It is set in onShowFileChooser and always answered and
   * cleared by the chooser result, so the page's file input does not stay waiting.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Registered as a field initializer, so registration happens at construction, before the
   * activity starts, as registerForActivityResult requires.
   */
  private final ActivityResultLauncher<Intent> chooserLauncher = registerForActivityResult(
    new ActivityResultContracts.StartActivityForResult(),
    new ActivityResultCallback<ActivityResult>() {
      @Override
      public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
          if (fileCallback == null) {
            return;
          }

          Uri[] results;

          // A gallery pick carries its URI in the result data. A camera capture that wrote to
          // EXTRA_OUTPUT may return no data, so the photoUri prepared in createCameraIntent is
          // used instead.
          if (result.getData() != null) {
            results = new Uri[]{result.getData().getData()};
          }
          else {
            results = new Uri[]{photoUri};
          }

          // A null URI, such as no data and no photoUri, falls through to the null answer below.
          if (results.length > 0 && results[0] != null) {
            fileCallback.onReceiveValue(results);
            fileCallback = null;
          }
        }

        // A cancelled chooser or a missing picture still ends the page's file request.
        if (fileCallback != null) {
          fileCallback.onReceiveValue(null);
        }
        fileCallback = null;
      }
    });

  /**
   * A content URI for the file the camera writes to. createCameraIntent sets it and the chooser
   * callback reads it; it keeps its value from the most recent chooser.
   */
  private Uri photoUri;
  private String chatUrl;
  private String sessionId;

  private Intent createGalleryIntent()
  {
    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    galleryIntent.setType("image/*");
    galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/jpg", "image/png"});
    return galleryIntent;
  }

  /**
   * Returns null when camera permission is not yet granted and requests it, so that chooser offers
   * only the gallery. If the photo file cannot be created, the intent carries no output location.
   */
  private Intent createCameraIntent()
  {
    Intent cameraIntent = null;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      if (cameraIntent.resolveActivity(this.getPackageManager()) != null) {
        createPhotoFile();
        if (photoUri != null && photoUri.getPath() != null) {
          File photoFile = new File(photoUri.getPath());
          // Turns the file URI from createPhotoFile into a FileProvider content URI with authority
          // packageName + ".provider", so the camera app can write into this app's files dir using
          // the grant flags below.
          photoUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", photoFile);
          cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
      }
    }
    else {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0x1122);
    }

    return cameraIntent;
  }

  private boolean hasChatUrl()
  {
    return !StringUtils.isEmpty(chatUrl);
  }

  /**
   * Compares hosts only, ignoring case; scheme and port do not matter. A null origin or host, or
   * an empty chatUrl, never matches.
   */
  private boolean isChatOrigin(Uri origin)
  {
    if (origin == null || origin.getHost() == null) {
      return false;
    }
    String host = origin.getHost();
    return hasChatUrl() && host.equalsIgnoreCase(Uri.parse(chatUrl).getHost());
  }

  /**
   * Creates an empty temp file named "pote_" + timestamp + a random part + ".jpg" in the files
   * dir. On IOException photoUri becomes null, so the caller adds no output extra.
   */
  @SuppressWarnings("ResultOfMethodCallIgnored")
  private void createPhotoFile()
  {
    File storageDir = getFilesDir();
    String imageFileName = DateUtils.createFormat("yyyyMMdd_HHmmss").format(new Date());
    try {
      File imageFile = File.createTempFile("pote_" + imageFileName, ".jpg", storageDir);
      photoUri = Uri.fromFile(imageFile);
    }
    catch (IOException e) {
      photoUri = null;
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Both are read once, when the activity is created.
    chatUrl = PoTeApp.getSingleton(ChatSession.class).getChatUrl();
    sessionId = PoTeApp.getSingleton(ChatSession.class).getSessionId();

    setContentView(R.layout.activity_web_chat);
    progressBar = findViewById(R.id.progress);
    webView = findViewById(R.id.web_view);
    WebSettings settings = webView.getSettings();

    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);

    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setBuiltInZoomControls(true);
    settings.setAllowFileAccess(false);
    settings.setSupportZoom(true);
    settings.setAllowContentAccess(true);
    settings.setMediaPlaybackRequiresUserGesture(false);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(final PermissionRequest request) {
        // Grants every requested resource, but only to the chat URL's host; all other origins are
        // denied.
        if (isChatOrigin(request.getOrigin())) {
          request.grant(request.getResources());
        }
        else {
          request.deny();
        }
      }

      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
      {
        // An earlier unanswered request gets null before being replaced, so only one request is
        // ever pending.
        if (fileCallback != null) { fileCallback.onReceiveValue(null); }
        fileCallback = filePathCallback;
        Intent cameraIntent = createCameraIntent();
        Intent galleryIntent = createGalleryIntent();
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        // Stays empty without a camera intent, so the chooser then lists only the gallery.
        Intent[] additionalIntents = new Intent[0];
        if (cameraIntent != null) {
          additionalIntents = new Intent[]{cameraIntent};
        }
        chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, additionalIntents);
        chooserLauncher.launch(chooser);

        // Returning true tells the WebView that fileCallback will be answered later.
        return true;
      }
    });

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
        String url = request.getUrl().toString();

        String midCallUrl = "/answer_call/";

        // Clearing the stored URL makes the next opening of this activity request a new one
        // through requestChatUrl.
        if (url.contains("session_ended=1")) {
          finish();
          PoTeApp.getSingleton(ChatSession.class).setChatUrl("");

          return true;
        }

        // Answer-call links leave the WebView for whichever app handles ACTION_VIEW. The activity
        // closes even when no app resolves the link.
        if(url.contains(midCallUrl)) {
          String urlWithSchema = url;
          Uri uri = Uri.parse(url);

          // Links without a scheme are opened as https
          if(StringUtils.isEmpty(uri.getScheme())) {
            urlWithSchema = "https://" + url;
            uri = Uri.parse(urlWithSchema);
          }

          Intent callIntent = new Intent(Intent.ACTION_VIEW, uri);
          if (callIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(callIntent);
          }

          finish();
          return true;
        }

        // Every other URL loads inside the WebView.
        return false;
      }
    });

    if (hasChatUrl()) {
      webView.loadUrl(chatUrl);
      progressBar.hide();
    }
    else {
      ChatRequests flowmedikChat = PoTeApp.getSingleton(ChatRequests.class);
      flowmedikChat.requestChatUrl(sessionId).subscribe(new ResultCallback<String>() {
        @Override
        public void onError(CmdError error)
        {
          showErrorDialog(getString(R.string.chat_session_error_generic));
        }

        @Override
        public void onSuccess(String uri)
        {
          chatUrl = uri;
          // onDestroy may have cleared webView before the request completes.
          if (webView != null && chatUrl != null) {
            webView.loadUrl(chatUrl);
          }
          progressBar.hide();
        }
      });
    }
  }

  @Override
  public void onDestroy()
  {
    // Setting webView to null makes a late onSuccess skip loading.
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }
}
