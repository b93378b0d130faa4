/*
 * Tests ARViewFragment together with the ArchitectView it hosts, inside a bare FragmentActivity.
 * ShadowSensorService replaces SensorService.setLocation, so the last position the view hands on
 * can be read from a static field. showFragment loads pelnora-settings.json from the assets, then
 * adds the fragment and runs the transaction at once so that its view exists. The tests then find
 * the WebView and the camera views among ArchitectView's children and check the world page, the
 * route JavaScript call, position throttling, architect-scheme URL routing and preview sizing. The
 * controller field lets a test tear the activity down afterwards.
 */
package com.pelnora.navigator.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvivo.architect.ArchitectView;
import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.shared.Coordinate;
import com.pelnora.navigator.R;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ARViewFragmentTest.ShadowSensorService.class)
public class ARViewFragmentTest {

    /** Records the positions handed to the core through SensorService. */
    @Implements(className = "com.evvivo.architect.SensorService")
    public static class ShadowSensorService {
        /**
         * Null until the first setLocation call.
         */
        static double[] lastLocation;

        @Implementation
        protected void setLocation(double latitude, double longitude, double altitude, String source, float accuracy, long timestamp) {
            // Keeps latitude, longitude, altitude and accuracy, in that order; source and
            // timestamp are dropped, so assertions compare only these four.
            lastLocation = new double[] { latitude, longitude, altitude, accuracy };
        }
    }

    private ActivityController<FragmentActivity> controller;

    private ARViewFragment showFragment() throws Exception {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        final FragmentActivity activity = controller.get();
        final InputStream in = activity.getAssets().open("pelnora-settings.json");
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // file as one token.
        final JSONObject settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        final ARViewFragment fragment = new ARViewFragment(settings, null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the commit now instead of on a later looper turn, so getView is non-null when the
        // caller continues.
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    /**
     * Looks only at direct children and returns the first WebView it finds; a WebView nested
     * deeper is missed and null is returned.
     */
    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WebView) {
                return (WebView) group.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void showsTheWorldAndHandsRouteAndPositionToIt() throws Exception {
        final ARViewFragment fragment = showFragment();
        final ArchitectView architectView = (ArchitectView) fragment.getView().findViewById(R.id.architectView);

        // the world page, with the JS bridges, from the assets' world folder
        final WebView webView = findWebView(architectView);
        assertNotNull(shadowOf(webView).getJavascriptInterface("imageResourceInterface"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("trackerInterface"));
        assertEquals("file:///android_asset/world/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("setRouteLocations: function (points, settings)"));

        fragment.onRouteUpdated(Arrays.asList(new GeoCoordinate(25.1, 51.2, 0.0), new GeoCoordinate(25.3, 51.4, 1.0)),
                new HashMap<String, String>());
        final String url = shadowOf(webView).getLastLoadedUrl();
        final String prefix = "javascript:World.setRouteLocations(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(");"));
        // Parses the call's arguments back: nextValue reads the points array, nextClean skips
        // whitespace and returns the separating comma, and the second nextValue reads the settings
        // object. Coordinates are compared as text, so 25.3 is expected as "25.3".
        final JSONTokener arguments = new JSONTokener(url.substring(prefix.length()));
        final JSONArray points = (JSONArray) arguments.nextValue();
        assertEquals(2, points.length());
        assertEquals("25.3", points.getJSONObject(1).getString("latitude"));
        assertEquals("51.4", points.getJSONObject(1).getString("longitude"));
        assertEquals("1.0", points.getJSONObject(1).getString("altitude"));
        assertEquals(',', arguments.nextClean());
        assertFalse(((JSONObject) arguments.nextValue()).getBoolean("preferredCam"));

        // positions are passed at most once a second, counted from the fragment's creation
        Thread.sleep(1100);
        fragment.onLocationUpdated(new Coordinate(1000, 2000, 0), new GeoCoordinate(25.1, 51.2, 3.0));
        // The expected array has the altitude as 0 rather than the 3.0 passed in, and the accuracy
        // as 100.
        assertEquals(Arrays.toString(new double[] { 25.1, 51.2, 0, 100 }), Arrays.toString(ShadowSensorService.lastLocation));

        controller.pause().stop().destroy();
    }

    @Test
    public void urlsOfTheArchitectSchemeGoToTheUrlListenersOnly() throws Exception {
        final ArchitectView architectView = (ArchitectView) showFragment().getView().findViewById(R.id.architectView);
        final String[] invoked = new String[1];
        architectView.registerUrlListener(new ArchitectView.ArchitectUrlListener() {
            @Override
            public boolean urlWasInvoked(String uriString) {
                invoked[0] = uriString;
                return true;
            }
        });
        final WebView webView = findWebView(architectView);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "architect://markerselected?id=1"));
        assertEquals("architect://markerselected?id=1", invoked[0]);
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/page.html"));
        assertEquals("architect://markerselected?id=1", invoked[0]);
    }

    @Test
    public void theCameraViewFitsTheCameraPreviewIntoTheScreen() throws Exception {
        final ArchitectView architectView = (ArchitectView) showFragment().getView().findViewById(R.id.architectView);
        final ViewGroup camera = (ViewGroup) architectView.getChildAt(0);
        View gl = null;
        for (int i = 0; i < camera.getChildCount(); i++) {
            if (camera.getChildAt(i) instanceof GLSurfaceView) {
                gl = camera.getChildAt(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // the camera's 640x480 preview, upright on the portrait screen, covers the whole view
        assertTrue(camera.getWidth() < 480 && camera.getHeight() < 640);
        // The GL view has the 640x480 preview's size turned upright, 480 wide and 640 high, which
        // is larger than its container in both directions.
        assertEquals(480, gl.getWidth());
        assertEquals(640, gl.getHeight());
        controller.pause().stop().destroy();
    }
}
