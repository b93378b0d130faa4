/*
 * Runs the launcher under Robolectric against a local VersionServer so the startup screen can be
 * looked at by hand; nothing is asserted. The single test method first routes the app's HTTP
 * traffic to that server through the JVM proxy properties. It then builds StartupActivity and
 * polls the main looper until the startup check shows a dialog, starts another activity, or the
 * time limit passes. Last, it prints the outcome and renders the activity and any dialog into a
 * PNG, and a finally block stops the server and clears the proxy properties.
 */
package com.pelnora.navigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.pelnora.stubs.VersionServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric (not a test: surefire's default includes skip this name).
 * Starts the version server stand-in, points the app's HTTP proxy at it, launches the launcher
 * StartupActivity, waits until the startup check has answered, prints what the screen shows and
 * writes a screenshot to target/startup-screen.png.
 *
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dversion.port=<port> picks the stand-in's port, otherwise a free one)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Upper bound on the polling loop below; at a 50 ms sleep per round this allows roughly 500
     * rounds before giving up.
     */
    private static final long WAIT_FOR_CHECK_MS = 25000;

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the version.port system property, and when it is absent the
        // default 0 asks for a free port, whose real number is read back with getPort.
        VersionServer versionServer = new VersionServer(Integer.getInteger("version.port", 0));
        versionServer.start();
        // The proxy properties are set before the activity is built because the startup check
        // begins during setup, and its HTTP client takes its route from these properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(versionServer.getPort()));
        try {
            Activity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
            System.out.println("Started " + activity.getComponentName().getClassName() + ", title \"" + activity.getTitle()
                    + "\"; version server stand-in on 127.0.0.1:" + versionServer.getPort());

            Dialog dialog = null;
            Intent next = null;
            long end = System.currentTimeMillis() + WAIT_FOR_CHECK_MS;
            while (dialog == null && next == null && System.currentTimeMillis() < end) {
                // Each round runs whatever the main looper has queued, so an answer posted there
                // can take effect, before looking for a dialog or a started activity. The sleep
                // leaves time for the asynchronous check between rounds.
                shadowOf(Looper.getMainLooper()).idle();
                dialog = ShadowDialog.getLatestDialog();
                next = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(50);
            }
            System.out.println("Version server answered: " + versionServer.answered());
            // Only an AlertDialog has its title, message and buttons printed. Any other Dialog
            // prints nothing here but is still drawn into the screenshot.
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("Dialog title: " + shadowOf(alert).getTitle());
                System.out.println("Dialog text: " + shadowOf(alert).getMessage());
                for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE)
                        System.out.println("Dialog button: " + button.getText());
                }
            } else if (next != null) {
                System.out.println("Next screen: " + next.getComponent().getClassName() + " " + next.getExtras());
            } else {
                System.out.println("The startup check gave no answer within " + WAIT_FOR_CHECK_MS + " ms");
            }
            System.out.println("Screenshot: " + screenshot(activity, dialog, new File("target/startup-screen.png")).getAbsolutePath());
        } finally {
            versionServer.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** Draws the activity's window and, centred on top of it, the dialog's window into a PNG. */
    private static File screenshot(Activity activity, Dialog dialog, File png) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog by shifting the canvas by half the size difference: a 1080x1920
            // screen and a 900x600 dialog give an offset of (90, 660).
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            canvas.drawARGB(0x99, 0, 0, 0);
            window.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return png;
    }
}
