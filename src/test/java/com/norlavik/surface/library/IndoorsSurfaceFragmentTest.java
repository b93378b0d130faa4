/*
 * Runs the map fragment against the real library and a Worker service on the sample map under
 * Robolectric. setUp builds the library through the fragment's builder, attaches the fragment and
 * idles until tiles, zones and the surface size are known. Tests then move the user with
 * WorkerHarness.locate and read the SurfaceState that the fragment shares with its surface.
 * Updates pass through the service, background threads and the main looper, so each check loops
 * over WorkerHarness.idle or looper idleFor for a bounded number of rounds before asserting.
 */
package com.norlavik.surface.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.view.MotionEvent;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.IndoorsLocationAdapter;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.WorkerHarness;
import com.norlavik.library.model.TileKey;
import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.SurfaceLocationAdapter;
import com.norlavik.surface.SurfacePainter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The map fragment joined with the library and the Worker service on the sample map (building
 * 1001: floors 0 and 1, 800 x 600 px at 50 mm per pixel, tile sizes 1 and 2).
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorsSurfaceFragmentTest {

    private ServiceController<Worker> worker;
    private ActivityController<FragmentActivity> activity;
    private IndoorsSurfaceFragment fragment;
    /**
     * State shared with the surface and read directly by the tests: zoom factor, map offset,
     * surface size, current tiles, zones and route.
     */
    private SurfaceState state;

    @Before
    public void setUp() throws Exception {
        worker = WorkerHarness.startWorker();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        IndoorsFactory.Builder indoorsBuilder = new IndoorsFactory.Builder();
        indoorsBuilder.setContext(activity.get());
        indoorsBuilder.setApiKey("sample-key");
        indoorsBuilder.setBuildingId(1001L);
        // An update interval of 0, so positions are not held back between the test's locate calls.
        indoorsBuilder.setLocalizationParameters(new LocalizationParameters().setPositionUpdateInterval(0));
        fragment = new IndoorsSurfaceFactory.Builder().setIndoorsBuilder(indoorsBuilder).build();
        activity.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the commit now, so the fragment is attached before getSurfaceState is read below.
        activity.get().getSupportFragmentManager().executePendingTransactions();
        state = fragment.getSurfaceState();
        // At most 500 rounds, ending early once tiles are chosen, zones are loaded and the surface
        // has a width; later scale and coordinate checks rely on all three.
        for (int i = 0; i < 500 && (state.currentTiles == null || state.zones.isEmpty() || state.surfaceWidth == 0); i++) {
            WorkerHarness.idle();
        }
    }

    @After
    public void tearDown() {
        // The activity and its fragment are destroyed before the service they use.
        activity.destroy();
        worker.destroy();
    }

    /** Has the service locate the user there and waits for the surface to show it. */
    private void locate(int x, int y, int level) {
        Coordinate position = new Coordinate(x, y, level);
        WorkerHarness.locate(position);
        // Up to 300 rounds of 100 ms, i.e. 30 s of looper time, well beyond the animation.
        for (int i = 0; i < 300 && !position.equals(fragment.getCurrentUserPosition()); i++) {
            // a move on one floor is animated over 2 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            WorkerHarness.idle();
        }
        assertEquals(position, fragment.getCurrentUserPosition());
    }

    /** mm on the map per pixel on the screen; zooming by a factor divides it, whatever tiles are shown */
    private float mmPerScreenPixel() {
        // For example, tiles at 50 mm per pixel shown at zoom factor 2 give 25 mm per screen
        // pixel.
        return (float) (state.currentTiles.getMmPerPixel() / state.mapZoomFactor);
    }

    private void awaitScale(float expected) {
        // Zooming is animated, so this waits up to 300 rounds until the scale is within 1% of the
        // expected value.
        for (int i = 0; i < 300 && Math.abs(mmPerScreenPixel() - expected) > expected * 0.01; i++) {
            WorkerHarness.idle();
        }
        assertEquals(expected, mmPerScreenPixel(), expected * 0.01);
    }

    @Test
    public void positionZoneAndFloorSelection() {
        assertEquals(2, fragment.getFloors().size());
        // No zone is known until the service has reported a position.
        assertNull(fragment.getCurrentZone());

        // The point (5000, 20000) on floor 1 lies in zone B1.
        locate(5000, 20000, 1);
        assertEquals(1, fragment.getCurrentFloor().getLevel());
        assertEquals("B1", fragment.getCurrentZone().getName());
        GeoCoordinate gps = fragment.getCurrentUserGpsPosition();
        assertEquals(50.1109, gps.getLatitude(), 0.001);
        assertEquals(8.6821, gps.getLongitude(), 0.001);
        // The altitude of the converted position equals the floor level.
        assertEquals(1, gps.getAltitude(), 0);

        // a floor chosen by hand stays while the library reports others
        fragment.setFloor(0);
        // The floor chosen by hand is kept while the user moves to floor 1; only the zone follows
        // the position.
        locate(5000, 5000, 0);
        locate(25000, 5000, 1);
        assertEquals(0, fragment.getCurrentFloor().getLevel());
        assertEquals("B2", fragment.getCurrentZone().getName());
        // centerUserPosition reports success and switches the view back to the user's floor 1.
        assertTrue(fragment.centerUserPosition());
        assertEquals(1, fragment.getCurrentFloor().getLevel());

        fragment.setFloor(0);
        // With auto selection back on, reported floors drive the view again, so the move to floor
        // 1 is followed.
        fragment.setAutoSelectFloor(true);
        locate(5000, 5000, 0);
        locate(5000, 5000, 1);
        assertEquals(1, fragment.getCurrentFloor().getLevel());
    }

    @Test
    public void zoomWithinLimits() {
        float start = mmPerScreenPixel();
        // Caps the zoom at 1.5 times the current factor; zoomIn must end exactly there, so 50 mm
        // per screen pixel at zoom 1 becomes about 33.3.
        fragment.setMaximumZoomFactor(state.mapZoomFactor * 1.5f);
        fragment.zoomIn();
        awaitScale(start / 1.5f);

        float zoomedIn = mmPerScreenPixel();
        // A lower limit of 0.75 times the zoomed-in factor; zoomOut ends there, so about 33.3
        // becomes about 44.4 mm per screen pixel.
        fragment.setMinimumZoomFactor(state.mapZoomFactor * 0.75f);
        fragment.zoomOut();
        awaitScale(zoomedIn / 0.75f);
    }

    @Test
    public void viewModes() {
        locate(5000, 20000, 1);

        fragment.setViewMode(ViewMode.OVERVIEW);
        // Overview fits the whole map inside the surface; the +1 allows for rounding of the scaled
        // size.
        assertTrue(state.currentTiles.getSumPixWidth() * state.mapZoomFactor <= state.surfaceWidth + 1);
        assertTrue(state.currentTiles.getSumPixHeight() * state.mapZoomFactor <= state.surfaceHeight + 1);

        fragment.setViewMode(ViewMode.DEBUG);
        // Debug mode removes the lower zoom limit.
        assertEquals(0f, state.mapZoomFactorMinimum, 0);

        // locked on the user, the map follows the user back into view
        fragment.setViewMode(ViewMode.LOCK_ON_ME);
        // Pushes the map ten surface widths to the left, far outside the view.
        state.setMapXY(-state.surfaceWidth * 10, state.getMapY());
        for (int i = 0; i < 100 && !userVisible(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            WorkerHarness.idle();
        }
        assertTrue(userVisible());

        // once destroyed, the surface no longer moves the state it shared
        IndoorsSurface surface = fragment.getIndoorsSurface();
        // Waits for the scroll thread to end first, so no movement left over from the follow above
        // can affect the check below.
        for (int i = 0; i < 100 && surface.scrollThread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            WorkerHarness.idle();
        }
        surface.destroySurface();
        // The same push again; with the surface destroyed, nothing brings the user back, even
        // after 20 rounds of 50 ms.
        state.setMapXY(-state.surfaceWidth * 10, state.getMapY());
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            WorkerHarness.idle();
        }
        assertFalse(userVisible());
    }

    private boolean userVisible() {
        // The user's screen x: millimetres to tile pixels, times the zoom, plus the map offset.
        // Only x is checked because the map was moved only along x.
        float userX = (float) (state.userPositionX / state.currentTiles.getMmPerPixel() * state.mapZoomFactor + state.getMapX());
        return userX >= 0 && userX <= state.surfaceWidth;
    }

    @Test
    public void tapsBecomeBuildingCoordinates() {
        final Coordinate[] clicked = new Coordinate[2];
        fragment.registerOnSurfaceClickListener(new IndoorsSurface.OnSurfaceClickListener() {
            @Override
            public void onClick(Coordinate coordinate) {
                clicked[0] = coordinate;
            }
        });
        fragment.registerOnSurfaceLongClickListener(new IndoorsSurface.OnSurfaceLongClickListener() {
            @Override
            public void onLongClick(Coordinate coordinate) {
                clicked[1] = coordinate;
            }
        });
        IndoorsSurface surface = fragment.getIndoorsSurface();
        float x = 100;
        float y = 200;
        // The inverse of the mapping in userVisible, on floor 0 as shown at the start; with offset
        // 0, zoom 1 and 50 mm per pixel, the tap at (100, 200) becomes (5000, 10000).
        Coordinate expected = new Coordinate((int) ((x - state.getMapX()) / state.mapZoomFactor * state.currentTiles.getMmPerPixel()),
                (int) ((y - state.getMapY()) / state.mapZoomFactor * state.currentTiles.getMmPerPixel()), 0);

        long down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 50 ms tap counts as a click, not a long click.
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(expected, clicked[0]);
        assertNull(clicked[1]);

        down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1.1 s of looper time fires the long click with the same coordinate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(expected, clicked[1]);

        // a drag along one axis is no long click
        clicked[1] = null;
        down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving 100 px before the long-press delay runs out cancels it.
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + 100, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(clicked[1]);
    }

    @Test
    public void doubleTapWithHeldSecondTapZoomsOnce() throws InterruptedException {
        // The limit of eight times leaves room for a double tap to zoom by its full factor of two.
        fragment.setMaximumZoomFactor(state.mapZoomFactor * 8);
        float start = mmPerScreenPixel();
        IndoorsSurface surface = fragment.getIndoorsSurface();
        long down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // the second tap is held for 200 ms; the surface times double-tap events by the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(200);
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 100, 200, 0));
        awaitScale(start / 2);
        // a zoom takes about a tenth of a second; a second one would be done by now
        for (int i = 0; i < 50; i++) {
            WorkerHarness.idle();
        }
        // Still exactly half, so the held second tap zoomed only once.
        assertEquals(start / 2, mmPerScreenPixel(), start / 2 * 0.01);
    }

    /** The position smoothing threads still running. */
    private static Set<Thread> smoothingThreads() {
        // Smoothing threads are recognised as instances of classes nested in
        // SurfaceLocationAdapter, among all live threads of the JVM.
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == SurfaceLocationAdapter.class && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void positionUpdatesInQuickSuccessionKeepOneSmoothingThread() {
        locate(5000, 5000, 0);
        // Threads left over from the first locate are excluded from the count below.
        Set<Thread> before = smoothingThreads();
        Recorder recorder = new Recorder();
        IndoorsFactory.getInstance().registerLocationListener(recorder);
        // the clock stands still, so no smoothing finishes by itself
        for (int x = 6000; x <= 8000; x += 1000) {
            WorkerHarness.locate(new Coordinate(x, 5000, 0));
            // Waits until the recorder has seen this update: 1 update for 6000, 2 for 7000, 3 for
            // 8000.
            for (int i = 0; i < 300 && recorder.positions < (x - 5000) / 1000; i++) {
                WorkerHarness.idle();
            }
        }
        Set<Thread> running = smoothingThreads();
        running.removeAll(before);
        // Replaced threads can take a moment to exit, so the count is polled down to one.
        for (int i = 0; i < 300 && running.size() > 1; i++) {
            WorkerHarness.idle();
            running = smoothingThreads();
            running.removeAll(before);
        }
        assertEquals(1, running.size());
        // the last smoothing ends at the new position
        locate(8000, 5000, 0);
    }

    private static class Recorder extends IndoorsLocationAdapter {
        /**
         * Counts positionUpdated calls; the test thread reads it to wait for each update.
         */
        int positions;

        @Override
        public void positionUpdated(Coordinate coordinate, int accuracy) {
            positions++;
        }
    }

    @Test
    public void twoPointRouteHasItsEndMarkerAtItsEnd() {
        // The route marker bitmaps are set on the shared default configuration.
        SurfacePainterConfiguration configuration = DefaultSurfacePainterConfiguration.getConfiguration();
        Bitmap end = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        configuration.setRoutingStart(Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888));
        configuration.setRoutingEnd(end);
        // A painter over the fragment's own surface and state with a four-tile cache, so painting
        // can be checked outside the view.
        SurfacePainter painter = new SurfacePainter(fragment.getIndoorsSurface(), state, new LruCache<TileKey, Bitmap>(4), configuration);
        state.routingPath = new ArrayList<Coordinate>(Arrays.asList(new Coordinate(5000, 5000, 0), new Coordinate(20000, 15000, 0)));
        final Map<Bitmap, RectF> drawn = new HashMap<Bitmap, RectF>();
        // The canvas records where each bitmap goes instead of drawing it; if a bitmap is drawn
        // twice, its last rectangle is kept.
        painter.paint(new Canvas(Bitmap.createBitmap(state.surfaceWidth, state.surfaceHeight, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                drawn.put(bitmap, new RectF(dst));
            }
        });
        // The end marker is centred on the route end's x, and its bottom sits on the end's y; for
        // example, 20000 mm at 50 mm per pixel and zoom 1 lands 400 px right of the map offset.
        assertEquals(20000 / state.currentTiles.getMmPerPixel() * state.mapZoomFactor + state.getMapX(), drawn.get(end).centerX(), 1);
        assertEquals(15000 / state.currentTiles.getMmPerPixel() * state.mapZoomFactor + state.getMapY(), drawn.get(end).bottom, 1);
    }
}
