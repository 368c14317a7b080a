/*
 * Shared base for the app's screens. While resumed, each screen listens on the shared EventQueue;
 * onPause unregisters it and sets FLAG_SECURE, so the system's recent-apps snapshot stays blank
 * until onResume clears the flag. onResume and every user interaction reset the InactivityTimer
 * while a session is logged in. onResume or a LoggedOutEvent finishes the screen once registration
 * is done and no session remains. The three error-dialog methods share errorDialog and
 * dismissDialogOnPause, so a new dialog replaces the old one and onPause knows whether to close
 * it.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.login.requests.VersionCheck;
import fi.solrato.mobiili.android.main.MainActivity;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.main.VersionTooOldActivity;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.session.InactivityTimer;
import fi.solrato.mobiili.android.userinformation.requests.KelaCard;
import fi.solrato.mobiili.android.util.model.events.EventQueue;
import fi.solrato.mobiili.android.util.model.events.StringEvent;

import java.util.ArrayList;
import java.util.List;

import app.util.PrefsStore;
import app.util.Version;

public abstract class BaseActivity extends AppCompatActivity implements EventQueue.Listener {
    /**
     * The error dialog on screen, or null once its OK button has run; each show method dismisses a
     * previous one before replacing it.
     */
    protected AlertDialog errorDialog;
    private View overlayView;
    /**
     * True only for dialogs from showErrorDialog, which onPause then closes; dialogs that finish
     * the screen survive a pause, so the user still has to press OK.
     */
    private boolean dismissDialogOnPause;
    private final String versionNameKey = "versionName";
    /**
     * Caches are cleared when the version stored by the previous launch orders below this one.
     */
    private final String minCacheVersion = "1.9";
    private final String versionCodeKey = "versionCode";

    /**
     * Finishes only when the subclass does not opt out, registration is marked done and the
     * Session is logged out; runs from onResume and on each LoggedOutEvent.
     */
    private void finishIfLoggedOut() {
        if (this.shouldSkipLoginCheck() || !PrefsStore.getBooleanPref("registration_done_2") || PoTeApp.getSingleton(Session.class).isLoggedIn()) {
            return;
        }

        finish();
    }

    private void checkAppVersion() {
        // Read before the current version is stored below, so this is the previous launch's
        // version; null means none was ever stored, which forces a cache clear.
        String prevVersionStr = PrefsStore.getStringPref(versionNameKey);
        boolean clearCaches = false;

        if (prevVersionStr == null) {
            clearCaches = true;
        }

        // A failed package lookup is ignored and keeps the old stored values, so the next launch
        // compares against them again.
        try {
            PackageInfo packageInfo = PoTeApp.getAppContext().getPackageManager().getPackageInfo(PoTeApp.getAppContext().getPackageName(), 0);
            if (packageInfo != null) {
                PrefsStore.putString(versionNameKey, packageInfo.versionName);
                PrefsStore.putInt(versionCodeKey, packageInfo.versionCode);
            }
        } catch (Exception e) {
        }

        if (prevVersionStr != null) {
            try {
                // An unparsable value leaves clearCaches unchanged.
                Version prevVersion = new Version(prevVersionStr);
                Version minVersion = new Version(minCacheVersion);

                // For example, a stored name that Version orders before 1.9 clears the caches,
                // while 1.9 itself does not.
                if (prevVersion.compareTo(minVersion) < 0) {
                    clearCaches = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (clearCaches) {
            clearCaches();
        }
    }

    private void clearCaches() {
        // Runs on a new thread because Glide's clearDiskCache must not be called on the main
        // thread; the KelaCard invalidation shares that thread.
        Runnable clearer = new Runnable() {
            public void run() {
                // Clear our own cache
                PoTeApp.getSingleton(KelaCard.class).invalidate();

                // Clear Glide's cache
                Glide
                        .get(BaseActivity.this).clearDiskCache();
            }
        };
        new Thread(clearer).start();
    }

    /**
     * Clearing the field keeps later show calls and onPause from dismissing a dialog that is
     * already gone.
     */
    private void onErrorDialogDismissed(DialogInterface dialog, int which) {
        errorDialog = null;
    }

    private void onErrorDialogDismissedAndFinish(DialogInterface dialog, int which) {
        errorDialog = null;
        BaseActivity.this.finish();
    }

    /**
     * Finishes before starting clazz, so going back from clazz does not return to this screen.
     */
    private void onErrorDialogDismissedAndOpen(Class clazz, DialogInterface dialog, int which) {
        errorDialog = null;
        BaseActivity.this.finish();
        startActivity(new Intent(BaseActivity.this, clazz));
    }

    private void refreshSessionIfLoggedIn() {
        if (PoTeApp.getSingleton(Session.class).isLoggedIn()) {
            PoTeApp.getSingleton(InactivityTimer.class).reset();
        }
    }

    /**
     * Pairs each system-bar background view with its standard transition name for use as extra
     * shared elements; a bar the window has not created is skipped, so the list can be empty.
     */
    protected List<Pair<View, String>> getTransitionSystemBars() {
        View statusBar = BaseActivity.this.findViewById(android.R.id.statusBarBackground);
        View navigationBar = BaseActivity.this.findViewById(android.R.id.navigationBarBackground);

        List<Pair<View, String>> systemBars = new ArrayList<>();

        if (statusBar != null)
            systemBars.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));

        if (navigationBar != null)
            systemBars.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));

        return systemBars;
    }

    /**
     * Removal errors are ignored and the field is cleared in every case, so a later
     * showOverlayView finds no overlay recorded.
     */
    protected void removeOverlayView() {
        if (overlayView != null) {
            try {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                if (wm != null) {
                    wm.removeViewImmediate(overlayView);
                }
            } catch (Exception e) {
            } finally {
                overlayView = null;
            }
        }
    }

    protected void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * StringEvent text becomes a long toast, a logout finishes the screen when finishIfLoggedOut's
     * conditions hold, and a too-old version opens VersionTooOldActivity; false is returned for
     * every event.
     */
    @Override
    public boolean onEvent(EventQueue.Event event) {
        if (event instanceof StringEvent) {
            Toast.makeText(this, ((StringEvent) event).getText(), Toast.LENGTH_LONG).show();
        }
        else if (event instanceof Session.LoggedOutEvent) {
            finishIfLoggedOut();
        }
        else if (event instanceof VersionCheck.VersionTooOldEvent) {
            startActivity(new Intent(this, VersionTooOldActivity.class));
            finish();
        }

        return false;
    }

    protected boolean shouldSkipLoginCheck() {
        return false;
    }

    /**
     * The enter transition waits for the first pre-draw pass, when the layout has been measured;
     * the listener removes itself so the transition starts once, and returning true lets that
     * frame draw.
     */
    protected void deferSharedElementTransition() {
        postponeEnterTransition();

        final View decorView = this.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
    }

    protected void showOverlayView() {
        removeOverlayView();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            overlayView = this.getLayoutInflater().inflate(R.layout.fullscreen_overlay, null);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.format = PixelFormat.TRANSLUCENT;
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            try {
                wm.addView(overlayView, params);
            } catch (Exception ex) {
                // Clearing the field keeps removeOverlayView from removing a view that was never
                // attached.
                overlayView = null;
            }
        }
    }

    protected void showErrorDialog(String str) {
        // Nothing is shown while finishing, since the dialog's window would outlive the activity.
        if (!BaseActivity.this.isFinishing()) {
            if (errorDialog != null)
                errorDialog.dismiss();

            this.dismissDialogOnPause = true;
            errorDialog = new AlertDialog.Builder(BaseActivity.this)
                    .setMessage(str)
                    .setPositiveButton(R.string.ok, this::onErrorDialogDismissed)
                    .setCancelable(false)
                    .show();
        }
    }

    protected void showErrorDialogAndFinish(String str) {
        if (!BaseActivity.this.isFinishing()) {
            if (errorDialog != null)
                errorDialog.dismiss();

            this.dismissDialogOnPause = false;
            errorDialog = new AlertDialog.Builder(BaseActivity.this)
                    .setMessage(str)
                    .setPositiveButton(R.string.ok, this::onErrorDialogDismissedAndFinish)
                    .setCancelable(false)
                    .show();
        }
    }

    protected void showErrorDialogAndOpen(String str, Class<? extends BaseActivity> clazz) {
        if (!BaseActivity.this.isFinishing()) {
            if (errorDialog != null)
                errorDialog.dismiss();

            this.dismissDialogOnPause = false;
            errorDialog = new AlertDialog.Builder(BaseActivity.this)
                    .setMessage(str)
                    .setPositiveButton(R.string.ok, (dialog, which) -> onErrorDialogDismissedAndOpen(clazz, dialog, which))
                    .setCancelable(false)
                    .show();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system reads the manifest's label in its own language: the title is taken again in
        // the app's language.
        try {
            int label = getPackageManager().getActivityInfo(getComponentName(), 0).labelRes;
            if (label != 0) {
                setTitle(label);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A screen missing from the manifest keeps its title.
        }
        if (this instanceof MainActivity) {
            checkAppVersion();
        }
    }

    @Override protected void onPause() {
        PoTeApp.getSingleton(EventQueue.class).removeListener(this);
        if (this.dismissDialogOnPause && this.errorDialog != null)
            this.errorDialog.dismiss();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        refreshSessionIfLoggedIn();
        finishIfLoggedOut();
        PoTeApp.getSingleton(EventQueue.class).addListener(this);
    }

    public BaseActivity() {
        // applyOverrideConfiguration only works before the activity's resources are created, so it
        // runs in the constructor; the screen then uses the application context's configuration,
        // such as its locale.
        applyOverrideConfiguration(PoTeApp.getAppContext().getResources().getConfiguration());
    }

    @Override
    public void onUserInteraction() {
        refreshSessionIfLoggedIn();
    }
}
