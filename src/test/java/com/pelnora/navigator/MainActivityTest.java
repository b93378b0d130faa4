/*
 * Drives MainActivity through Robolectric against a Worker service started by WorkerHarness,
 * covering the map, the zone bubble, the list tab, the not-at-venue dialog and the route dialog
 * that starts RouteActivity. setUp builds the activity, fetches the map fragment and its
 * SurfaceState, then idles the harness until tiles, zones and the surface size are present. The
 * tap, pixel and framed helpers rely on that state to turn building millimetres into screen
 * pixels. Positions are injected with WorkerHarness.locate and the main looper is idled by hand,
 * so each check polls in a bounded loop instead of waiting on a callback.
 */
package com.pelnora.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavik.library.WorkerHarness;
import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurfaceFragment;
import com.norlavik.surface.library.SurfaceState;
import com.pelnora.navigator.fragments.ListViewFragment;

import java.time.Duration;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen behind the startup check (a licence for "sample-key" stored by the harness), on
 * the sample building 1001 with the Worker service bound in the test's process.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ServiceController<Worker> worker;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The fragment in R.id.container; a test that switches tabs looks it up again afterwards.
     */
    private IndoorsSurfaceFragment map;
    /**
     * Read live by the helpers: the tiles, the zoom factor and the map offset change as the map
     * loads and moves.
     */
    private SurfaceState state;

    @Before
    public void setUp() throws Exception {
        worker = WorkerHarness.startWorker();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_KEY_API_KEY, "sample-key").putExtra(MainActivity.EXTRA_KEY_BUILDING_ID, 1001L);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        map = (IndoorsSurfaceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        state = map.getSurfaceState();
        // Up to 500 idle rounds until tiles, zones and a measured surface are all present; the
        // coordinate helpers divide by getMmPerPixel and cannot work with null tiles.
        for (int i = 0; i < 500 && (state.currentTiles == null || state.zones.isEmpty() || state.surfaceWidth == 0); i++) {
            WorkerHarness.idle();
        }
    }

    @After
    public void tearDown() {
        // The activity goes through its lifecycle to destruction before the service it is bound to
        // is destroyed.
        activity.finish();
        controller.pause().stop().destroy();
        worker.destroy();
    }

    private void locate(int x, int y, int level) {
        // At most 300 rounds of 100 ms of looper time plus a harness idle, stopping as soon as the
        // map reports exactly this coordinate.
        for (int i = 0; i < 300 && !new Coordinate(x, y, level).equals(map.getCurrentUserPosition()); i++) {
            // sent again until shown: a map just added has the service reload the building, which drops an earlier position
            WorkerHarness.locate(new Coordinate(x, y, level));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            WorkerHarness.idle();
        }
    }

    /** Taps the map at a building position of the floor shown. */
    private void tap(int x, int y) {
        // Millimetres become screen pixels by dividing by millimetres per tile pixel, scaling by
        // the zoom and adding the map offset: at 10 mm per pixel, zoom 2 and offset 0, x = 10000
        // lands at 2000.
        float screenX = (float) (x / state.currentTiles.getMmPerPixel() * state.mapZoomFactor + state.getMapX());
        float screenY = (float) (y / state.currentTiles.getMmPerPixel() * state.mapZoomFactor + state.getMapY());
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap rather than a drag.
        map.getIndoorsSurface().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screenX, screenY, 0));
        map.getIndoorsSurface().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, screenX, screenY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogTitle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The dialogs these tests open are added under the tag "dialog".
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return shadowOf((AlertDialog) dialog.getDialog()).getTitle().toString();
    }

    /** The map's colour at a building position of the floor shown, as the screen draws it. */
    private int pixel(Bitmap frame, int x, int y) {
        // Same conversion as tap, truncated to a whole pixel.
        return frame.getPixel((int) (x / state.currentTiles.getMmPerPixel() * state.mapZoomFactor + state.getMapX()),
                (int) (y / state.currentTiles.getMmPerPixel() * state.mapZoomFactor + state.getMapY()));
    }

    /** Whether the thin, smoothed red frame passes within a pixel of a building position. */
    private boolean framed(Bitmap frame, int x, int y) {
        // Millimetres spanned by one screen pixel, so dx and dy step one screen pixel around the
        // position in a 3 × 3 grid.
        double mm = state.currentTiles.getMmPerPixel() / state.mapZoomFactor;
        boolean red = false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int colour = pixel(frame, (int) (x + dx * mm), (int) (y + dy * mm));
                // Smoothing blends the frame with the grey floor, so a pixel counts as red when
                // its red channel exceeds green by more than 20, not only when it is pure red.
                red |= Color.red(colour) > Color.green(colour) + 20;
            }
        }
        return red;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapShowsTilesZoneFramesAndDropsBannerOnFirstPosition() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_fetching_info).getVisibility());

        locate(10000, 7000, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.location_fetching_info).getVisibility());

        // Under the native graphics mode, draw paints real pixels into this surface-sized bitmap
        // so they can be read back.
        Bitmap frame = Bitmap.createBitmap(state.surfaceWidth, state.surfaceHeight, Bitmap.Config.ARGB_8888);
        // the ground floor's colour in build_map.py, (224, 224, 224), as the RGB_565 tiles hold it
        int groundTile = Color.rgb(231, 227, 231);
        // Tiles may still be loading, so the map is redrawn up to 100 times until the probe point
        // shows the floor colour.
        for (int i = 0; i < 100 && pixel(frame, 20000, 15000) != groundTile; i++) {
            WorkerHarness.idle();
            map.getIndoorsSurface().draw(new Canvas(frame));
        }
        // the floor's tiles, between the stands
        assertEquals(groundTile, pixel(frame, 20000, 15000));
        // stand A1 (1000..19000 x 1000..13000 mm) is framed along its edges, not across
        assertTrue(framed(frame, 10000, 1000));
        assertTrue(framed(frame, 19000, 10000));
        assertTrue(framed(frame, 10000, 13000));
        // 13000/9000 lies inside A1, well away from its edges, so no red frame passes there.
        assertFalse(framed(frame, 13000, 9000));
    }

    @Test
    public void notAtVenueDialogRetriesAndCancels() throws Exception {
        // With null, any first dialog ends the wait.
        AlertDialog first = awaitVenueDialog(null);
        assertEquals(activity.getString(R.string.alert_dialog_venue_title), shadowOf(first).getTitle());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Retry checks again: still no position, so the dialog comes back
        AlertDialog second = awaitVenueDialog(first);
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** Waits up to 20 s for a dialog other than the one given. */
    private AlertDialog awaitVenueDialog(AlertDialog previous) throws InterruptedException {
        // Polls every 100 ms, sleeping in real time and then running whatever the main looper has
        // queued, until a new dialog appears or 20 s pass.
        long end = System.currentTimeMillis() + 20000;
        while (ShadowAlertDialog.getLatestAlertDialog() == previous && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the deadline passed with the old dialog still the latest.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tappedZoneShowsBubbleThatOpensRouteDialog() throws Exception {
        // 30000/23000 is stand A4's centre; its bubble shows the stand's name, description and
        // logo.
        tap(30000, 23000);
        View bubble = activity.findViewById(R.id.bubbleParent);
        assertEquals("Stellmark Doors and Shutters", ((TextView) bubble.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) bubble.findViewById(R.id.description)).getText().toString().startsWith("Fire-rated doors"));
        assertEquals(R.drawable.diss, shadowOf(((ImageView) bubble.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());

        // the bubble's close control
        ((ViewGroup) bubble.getParent()).getChildAt(1).performClick();
        // Closing removes the bubble view entirely rather than hiding it.
        assertNull(activity.findViewById(R.id.bubbleParent));

        // 10000/7000 lies in A1 (1000..19000 × 1000..13000 mm); the new bubble's first child opens
        // the route dialog.
        tap(10000, 7000);
        ((ViewGroup) activity.findViewById(R.id.bubbleParent)).getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.routeme_map_action_label), dialogTitle());
    }

    @Test
    public void mapShownAgainAfterListFollowsUser() {
        // Navigation item 1 is the list and 0 the map, so the map fragment is fetched again after
        // switching back.
        activity.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getActionBar().setSelectedNavigationItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        map = (IndoorsSurfaceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        locate(10000, 7000, 0);
        assertEquals(new Coordinate(10000, 7000, 0), map.getCurrentUserPosition());
    }

    @Test
    public void listShowsEveryStandAndOpensRouteDialog() throws Exception {
        activity.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListViewFragment list = (ListViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView rows = list.getListView();
        // One row for each zone in the zone JSON.
        assertEquals(ZoneInformation.getAllZonesAsJSON(activity).length(), rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals(R.drawable.qisc, shadowOf(((ImageView) first.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());

        // Clicking a row, here index 3, opens the same route dialog as the bubble.
        shadowOf(rows).performItemClick(3);
        assertEquals(activity.getString(R.string.routeme_map_action_label), dialogTitle());
    }

    @Test
    public void routeDialogYesStartsRouteActivity() throws Exception {
        activity.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListViewFragment list = (ListViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Row 4 is stand B1, as assertRouteToB1 checks.
        shadowOf(list.getListView()).performItemClick(4);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertRouteToB1(shadowOf(activity).getNextStartedActivity());

        // the dialog as the system recreates it, e.g. after a rotation
        DialogFragment recreated = (DialogFragment) Fragment.instantiate(activity, dialog.getClass().getName(), dialog.getArguments());
        // Shown under its own tag so it is not confused with the first dialog.
        recreated.show(activity.getSupportFragmentManager(), "recreated");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) recreated.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated dialog must rebuild the same intent from its arguments alone.
        assertRouteToB1(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Checks the intent the route dialog starts: RouteActivity, stand B1 on floor 1, camera not
     * preferred, and the key and building passed through from MainActivity's extras.
     */
    private void assertRouteToB1(Intent route) throws Exception {
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        JSONObject zone = new JSONObject(route.getStringExtra(RouteActivity.EXTRAS_KEY_ROUTE_ZONE_INFO));
        assertEquals("B1", zone.getString("id"));
        // the zone's centre, filled in from the map
        assertEquals(10000, zone.getInt("x"));
        assertEquals(15000, zone.getInt("y"));
        assertEquals(1, zone.getInt("z"));
        // The default is true, so false here means the extra was set explicitly.
        assertEquals(false, route.getBooleanExtra(RouteActivity.EXTRAS_KEY_PREFER_CAM_BOOL, true));
        assertEquals("sample-key", route.getStringExtra(RouteActivity.EXTRAS_KEY_API_KEY_STRING));
        assertEquals(1001L, route.getLongExtra(RouteActivity.EXTRAS_KEY_BUILDING_ID_LONG, -1));
    }
}
