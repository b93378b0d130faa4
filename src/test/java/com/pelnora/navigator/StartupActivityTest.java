/*
 * Checks the three outcomes of the launcher's startup check: the expired dialog, the force-update
 * dialog and the hand-over to MainActivity. The first test gets a real answer from a local
 * VersionServer and polls the main looper until a dialog appears. The other two point the proxy at
 * a closed port so that no answer comes, then drive the outcome themselves through the activity's
 * private expiredListener, read by reflection. tearDown stops any server and clears both proxy
 * properties, so no test inherits another's JVM-wide settings.
 */
package com.pelnora.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelnora.stubs.VersionServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher and the answers of its startup check. The check's server is reached through the
 * HTTP proxy setting on 127.0.0.1: the version server stand-in, or a closed port where nothing
 * answers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private VersionServer versionServer;

    @After
    public void tearDown() {
        if (versionServer != null) {
            versionServer.stop();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** The launcher with its check going to a port where nothing answers, and the check's listener. */
    private static StartupActivity startWithoutAnswer(NavigatorStartupCheck.ExpiredListener[] listener) throws Exception {
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago
        // and now has no listener, so the check's connection gets no answer.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        useProxy(closed.getLocalPort());
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The listener is a private field and is read by reflection; renaming it in
        // StartupActivity makes this throw NoSuchFieldException.
        Field field = StartupActivity.class.getDeclaredField("expiredListener");
        field.setAccessible(true);
        listener[0] = (NavigatorStartupCheck.ExpiredListener) field.get(activity);
        return activity;
    }

    @Test
    public void expiredAnswerShowsExpiredDialog() throws Exception {
        versionServer = new VersionServer(0);
        versionServer.start();
        useProxy(versionServer.getPort());
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, and idles the main looper
        // each round so the posted answer can show its dialog. The test relies on VersionServer
        // answering with the expired case.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_dialog_expired_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.alert_dialog_expired_description), shadowOf(dialog).getMessage());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forceUpdateOffersUpdateAndCancel() throws Exception {
        NavigatorStartupCheck.ExpiredListener[] listener = new NavigatorStartupCheck.ExpiredListener[1];
        StartupActivity activity = startWithoutAnswer(listener);
        // The dialog is read right after the call without idling the looper, so forceUpdate is
        // expected to show it on the calling thread.
        listener[0].forceUpdate();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_dialog_forceupdate_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pelnora.navigator", store.getDataString());
        assertTrue(activity.isFinishing());

        // A second launcher is built for the negative path because the first has already finished;
        // startWithoutAnswer also replaces listener[0] with the new activity's listener.
        activity = startWithoutAnswer(listener);
        listener[0].forceUpdate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buildingToUseStartsMainActivity() throws Exception {
        NavigatorStartupCheck.ExpiredListener[] listener = new NavigatorStartupCheck.ExpiredListener[1];
        StartupActivity activity = startWithoutAnswer(listener);
        // The building id arrives as the string "1001" and must reach MainActivity as the long
        // 1001. The default of -1 given to getLongExtra below would appear if the extra were
        // missing or stored as another type.
        listener[0].buildingIdToUse("sample-key", "1001");
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(new HashSet<String>(Arrays.asList(MainActivity.EXTRA_KEY_API_KEY, MainActivity.EXTRA_KEY_BUILDING_ID)),
                main.getExtras().keySet());
        assertEquals("sample-key", main.getStringExtra(MainActivity.EXTRA_KEY_API_KEY));
        assertEquals(1001L, main.getLongExtra(MainActivity.EXTRA_KEY_BUILDING_ID, -1));
        assertTrue(activity.isFinishing());
    }
}
