/*
 * Launches the app's launcher activity under Robolectric and records what the first screen shows.
 * A connect probe first decides whether the stub server must be started. The keystore provider is
 * then installed and the launcher activity, resolved through the package manager, is run through
 * setup. Finally the decor view is walked for visible text and drawn into a bitmap saved as a PNG.
 */
package fi.solrato.mobiili.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.StubServer;

/**
 * The start command (README), not a test: starts the app as its host does. Robolectric makes the
 * app's own Application from the manifest and launches the launcher activity against the local
 * backend (started here unless one already listens on api.host); the visible text of the first
 * screen is printed and a screenshot saved as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        try (Socket running = new Socket()) {
            // A refused connection or a timeout after 1000 ms lands in the catch and starts the
            // stub server. A successful connect is closed at once by try-with-resources.
            running.connect(new InetSocketAddress(System.getProperty("api.host", "127.0.0.1"), 443), 1000);
        } catch (Exception none) {
            StubServer.start();
        }
        AndroidKeyStoreProvider.install();
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume so its views are laid out.
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();

        View screen = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        visibleText(screen, text);
        System.out.println("First screen (" + activity.getClass().getSimpleName() + "):\n" + text);
        // The xhdpi qualifier means density 2, so the 360 by 640 dp screen gives a bitmap of about
        // 720 by 1280 pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/first-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for PNG, which is lossless. The target directory
            // must already exist relative to the working directory.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void visibleText(View view, StringBuilder text) {
        // isShown is false when this view or any ancestor is hidden, so a hidden group's whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        // The instanceof test in the loop condition gives plain views zero iterations. Children
        // are visited in order, which yields a depth-first listing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            visibleText(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
