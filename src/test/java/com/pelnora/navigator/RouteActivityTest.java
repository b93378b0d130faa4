/*
 * Drives RouteActivity through Robolectric with the Worker service from WorkerHarness, started by
 * an intent shaped like the route dialog's. It checks the map tab's route, the camera tab's route
 * script and location feed, and that a closed route screen takes no further positions. start
 * builds the intent and activity; locate and awaitRoute push positions and advance both the main
 * looper and real time until the route or the recorded locations catch up. ArchitectViewLocations
 * replaces ArchitectView's setLocation, so locations sent to the AR view land in a static list
 * that the tests reading it clear first.
 */
package com.pelnora.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvivo.architect.ArchitectView;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.WorkerHarness;
import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurfaceFragment;
import com.norlavik.surface.library.SurfaceState;
import com.pelnora.navigator.fragments.ARViewFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The route screen behind the startup check, started as the route dialog starts it, for stand A4
 * (centre 30000/23000 on floor 0 of the sample building).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RouteActivityTest.ArchitectViewLocations.class, instrumentedPackages = "com.evvivo.architect")
public class RouteActivityTest {

    private ServiceController<Worker> worker;
    private ActivityController<RouteActivity> controller;
    private RouteActivity activity;

    @Before
    public void setUp() throws Exception {
        worker = WorkerHarness.startWorker();
    }

    @After
    public void tearDown() {
        // closedRouteScreenGetsNoMorePositions destroys the activity itself, so it is only
        // finished here while still alive.
        if (!activity.isDestroyed()) {
            activity.finish();
            controller.pause().stop().destroy();
        }
        worker.destroy();
    }

    private void start(boolean preferCam) throws Exception {
        JSONObject zone = new JSONObject("{\"id\": \"A4\", \"name\": \"Stellmark Doors and Shutters\", \"logo\": \"diss.png\"}");
        // The stand's centre goes into the JSON as x, y and z, the same keys assertRouteToB1 reads
        // from the dialog's intent.
        zone.put("x", 30000).put("y", 23000).put("z", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class)
                .putExtra(RouteActivity.EXTRAS_KEY_ROUTE_ZONE_INFO, zone.toString())
                .putExtra(RouteActivity.EXTRAS_KEY_INDOORS_ZONE_INFO, "0")
                .putExtra(RouteActivity.EXTRAS_KEY_PREFER_CAM_BOOL, preferCam)
                .putExtra(RouteActivity.EXTRAS_KEY_API_KEY_STRING, "sample-key")
                .putExtra(RouteActivity.EXTRAS_KEY_BUILDING_ID_LONG, 1001L);
        controller = Robolectric.buildActivity(RouteActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Has the service locate the user there, then lets a quarter of a second pass. */
    private void locate(Coordinate user) throws InterruptedException {
        WorkerHarness.locate(user);
        // Five steps of 50 ms advance both the looper's clock and real time, so posted work and
        // work on other threads can both run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void mapTabDrawsRouteFromUserToStand() throws Exception {
        start(false);
        assertEquals(activity.getString(R.string.title_map), activity.getActionBar().getTabAt(0).getText());
        IndoorsSurfaceFragment map = (IndoorsSurfaceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        SurfaceState state = map.getSurfaceState();
        // Returns once the route's first point is the user's position.
        List<Coordinate> route = awaitRoute(state, new Coordinate(5000, 15000, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.location_fetching_info).getVisibility());
        // The route ends at the stand's x.
        assertEquals(30000, route.get(route.size() - 1).x);

        Canvas canvas = new Canvas(Bitmap.createBitmap(state.surfaceWidth, state.surfaceHeight, Bitmap.Config.ARGB_8888));
        map.getIndoorsSurface().draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertTrue(drawn.getLinePaintHistoryCount() > 0);
        // The first line drawn uses a black paint.
        assertEquals(Color.BLACK, drawn.getDrawnLine(0).paint.getColor());

        // the route follows the user
        awaitRoute(state, new Coordinate(35000, 5000, 0));

        // the camera tab shown after the map still gets the user's positions
        ArchitectViewLocations.locations.clear();
        // Item 1 switches to the camera tab; positions keep being sent until its AR view records
        // one.
        activity.getActionBar().setSelectedNavigationItem(1);
        for (int i = 0; i < 60 && ArchitectViewLocations.locations.isEmpty(); i++) {
            locate(new Coordinate(5000, 15000, 0));
        }
        assertFalse(ArchitectViewLocations.locations.isEmpty());
    }

    /** Has the service locate the user there until the map's route starts at that position. */
    private List<Coordinate> awaitRoute(SurfaceState state, Coordinate user) throws InterruptedException {
        // Up to 60 locate calls of about 250 ms each, roughly 15 s, until the route's first point
        // equals the user.
        for (int i = 0; i < 60 && (state.routingPath == null || !user.equals(state.routingPath.get(0))); i++) {
            // the service passes on at most one position in 3 s
            locate(user);
        }
        assertEquals(user, state.routingPath.get(0));
        return state.routingPath;
    }

    @Test
    public void cameraTabGetsRouteAndLocation() throws Exception {
        ArchitectViewLocations.locations.clear();
        start(true);
        // With the camera preferred, tab 0 is the camera tab.
        assertEquals(activity.getString(R.string.title_cam), activity.getActionBar().getTabAt(0).getText());
        ARViewFragment ar = (ARViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        WebView world = null;
        ViewGroup architectView = (ViewGroup) ar.getView().findViewById(R.id.architectView);
        // Keeps the last WebView child of the AR container; world stays null if there is none.
        for (int i = 0; i < architectView.getChildCount(); i++) {
            if (architectView.getChildAt(i) instanceof WebView) {
                world = (WebView) architectView.getChildAt(i);
            }
        }
        // Waits for both a recorded location and a javascript: URL loaded into the WebView;
        // String.valueOf turns a null URL into text that fails the check.
        for (int i = 0; i < 60 && (ArchitectViewLocations.locations.isEmpty() || !String.valueOf(shadowOf(world).getLastLoadedUrl()).startsWith("javascript:")); i++) {
            locate(new Coordinate(5000, 15000, 0));
        }
        String script = shadowOf(world).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:World.setRouteLocations([{"));
        // Cuts from after the first '(' to before the last ",{", leaving the route array when the
        // call's last argument is an object: "javascript:World.setRouteLocations([{a},{b}],{c})"
        // gives "[{a},{b}]".
        JSONArray route = new JSONArray(script.substring(script.indexOf('(') + 1, script.lastIndexOf(",{")));
        // At least a start and an end point.
        assertTrue(route.length() >= 2);
        // the route starts where the AR view was told the user is
        double[] user = ArchitectViewLocations.locations.get(0);
        // A tolerance of 1e-9 degrees allows only rounding.
        assertEquals(route.getJSONObject(0).getDouble("latitude"), user[0], 1e-9);
        assertEquals(route.getJSONObject(0).getDouble("longitude"), user[1], 1e-9);
    }

    @Test
    public void closedRouteScreenGetsNoMorePositions() throws Exception {
        // the main screen under this one keeps the service bound
        final WorkerHarness.Events main = new WorkerHarness.Events();
        // Creates the factory instance with main's callbacks and waits until they report a
        // connection, before the route screen starts.
        IndoorsFactory.createInstance(RuntimeEnvironment.getApplication(), WorkerHarness.KEY, main);
        WorkerHarness.await("the main screen's connection", new Callable<Boolean>() {
            public Boolean call() {
                return main.connected;
            }
        });
        start(false);
        awaitRoute(((IndoorsSurfaceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getSurfaceState(),
                new Coordinate(5000, 15000, 0));
        // The route screen is finished and destroyed while main keeps its connection.
        activity.finish();
        controller.pause().stop().destroy();

        // Registered only now, so main.positions holds only what arrives after the route screen is
        // gone.
        IndoorsFactory.getInstance().registerLocationListener(main);
        Coordinate later = new Coordinate(35000, 5000, 0);
        for (int i = 0; i < 60 && !main.positions.contains(later); i++) {
            locate(later);
        }
        assertTrue(main.positions.contains(later));
        // The destroyed activity's private last position, read by reflection, must still be the
        // one from before the close, even though main received the later one.
        Field user = RouteActivity.class.getDeclaredField("userCoordinate");
        user.setAccessible(true);
        assertEquals(new Coordinate(5000, 15000, 0), user.get(activity));
        // Unregisters and releases main so the next test starts with no leftover client.
        IndoorsFactory.getInstance().removeLocationListener(main);
        IndoorsFactory.releaseInstance(main);
    }

    /** Records the positions the AR view is given (its core takes them natively). */
    @Implements(value = ArchitectView.class, isInAndroidSdk = false)
    public static class ArchitectViewLocations extends ShadowViewGroup {
        /**
         * Static because Robolectric makes one shadow per view, and shared across tests, so the
         * tests reading it clear it first.
         */
        static final List<double[]> locations = new ArrayList<double[]>();

        @Implementation
        public void setLocation(double latitude, double longitude, double altitude, float accuracy) {
            // Only latitude and longitude are kept; altitude and accuracy are dropped.
            locations.add(new double[] { latitude, longitude });
        }
    }
}
