/*
 * Runs the Worker service under Robolectric with the client library bound to it through
 * WorkerHarness, and drives the library as an app would: build an Indoors instance for building
 * 1001, then wait on the callbacks recorded in WorkerHarness.Events. Tests cover registration,
 * zones, tiles, routes, positions from scan results, evaluation mode, DirectNet, refusal of an
 * unregistered sender and the outcomes of the licence check. Before each test a fresh service
 * starts with a stored licence for KEY and the server address on a port where nothing answers;
 * tests that need a server start one on a free port and point the settings at it. All waiting
 * polls through WorkerHarness.await, which idles the main looper between checks and fails after 30
 * s.
 */
package com.norlavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.norlavik.library.WorkerHarness.KEY;
import static com.norlavik.library.WorkerHarness.await;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.norlavik.library.ErrorCode;
import com.norlavik.library.Indoors;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.TileRequester;
import com.norlavik.library.WorkerHarness;
import com.norlavik.library.callbacks.RoutingCallback;
import com.norlavik.library.callbacks.ZoneCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.library.model.TileKey;
import com.norlavik.library.model.Zone;
import com.norlavik.shared.Coordinate;
import com.norlavik.util.BssidFormatter;
import com.norlavik.tcp.DirectNet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The service joined to the client library as the app uses it, on the sample map (building 1001).
 * The server address points at 127.0.0.1, where nothing listens unless a test starts a server.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest {

    private Application app;
    private ServiceController<Worker> service;
    /**
     * Kept so tearDown can release the instance by the callback it was built with.
     */
    private IndoorsFactory.Builder builder;

    /**
     * Serves as both the passive service callback and the user interaction listener, so one object
     * records registration, errors, buildings and positions.
     */
    private final WorkerHarness.Events events = new WorkerHarness.Events();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = WorkerHarness.startWorker();
    }

    @After
    public void tearDown() {
        // Only tests that reached start have a builder; the client is released before its service
        // is destroyed.
        if (builder != null && builder.getServiceCallback() != null) {
            IndoorsFactory.releaseInstance(builder.getServiceCallback());
        }
        service.destroy();
    }

    /**
     * Evaluation mode is set on the builder before build, so the service gets it with the client's
     * start.
     */
    private void start(String key, boolean evaluation) {
        builder = new IndoorsFactory.Builder().setContext(app).setApiKey(key).setBuildingId(1001L)
                .setPassiveServiceCallback(events).setUserInteractionListener(events)
                .setLocalizationParameters(new LocalizationParameters().setPositionUpdateInterval(LocalizationParameters.UPDATE_FAST_UI));
        builder.setEvaluationMode(evaluation);
        builder.build();
    }

    private void awaitBuilding() throws Exception {
        // Done once the first building has been reported to events.
        await("building", new Callable<Boolean>() {
            public Boolean call() {
                return !events.buildings.isEmpty();
            }
        });
    }

    private ArrayList<Zone> zones() throws Exception {
        final List<ArrayList<Zone>> result = new ArrayList<ArrayList<Zone>>();
        // The callback fills result; await idles the main looper until it has run, and the first
        // list is returned.
        IndoorsFactory.getInstance().getZones(events.buildings.get(0), new ZoneCallback() {
            public void setZones(ArrayList<Zone> zones) {
                result.add(zones);
            }
        });
        await("zones", new Callable<Boolean>() {
            public Boolean call() {
                return !result.isEmpty();
            }
        });
        return result.get(0);
    }

    /**
     * Integer mean of the zone's points, truncated by the division; corners x 0, 0, 10, 11 give 21
     * / 4 = 5. The routing tests compare route ends with these exact values.
     */
    private static Coordinate centre(Zone zone) {
        int x = 0;
        int y = 0;
        for (Coordinate point : zone.getZonePoints()) {
            x += point.x;
            y += point.y;
        }
        return new Coordinate(x / zone.getZonePoints().size(), y / zone.getZonePoints().size(), zone.getFloorLevel());
    }

    private static Zone zone(List<Zone> zones, String name) {
        for (Zone zone : zones) {
            if (zone.getName().equals(name)) {
                return zone;
            }
        }
        throw new AssertionError("no zone " + name);
    }

    private List<Coordinate> route(Coordinate from, Coordinate to) throws Exception {
        // Holds either the route or the error, whichever callback runs first; an error is rethrown
        // so a failed route fails the calling test.
        final List<Object> result = new CopyOnWriteArrayList<Object>();
        IndoorsFactory.getInstance().getRouteAToB(from, to, new RoutingCallback() {
            public void setRoute(ArrayList<Coordinate> route) {
                result.add(route);
            }

            public void onError(IndoorsException error) {
                result.add(error);
            }
        });
        await("route", new Callable<Boolean>() {
            public Boolean call() {
                return !result.isEmpty();
            }
        });
        if (result.get(0) instanceof IndoorsException) {
            throw (IndoorsException) result.get(0);
        }
        @SuppressWarnings("unchecked")
        List<Coordinate> route = (List<Coordinate>) result.get(0);
        return route;
    }

    /**
     * With a stored licence and the server out of reach, the client is registered, enters the
     * sample building, and gets its zones, a tile and routes within a floor and across floors.
     */
    @Test
    public void storedLicenceEntersSampleBuildingWithZonesTilesAndRoutes() throws Exception {
        start(KEY, false);
        // connected() on events marks the registration.
        await("registration", new Callable<Boolean>() {
            public Boolean call() {
                return events.connected;
            }
        });
        awaitBuilding();
        assertEquals(1001L, events.buildings.get(0).getId());

        // a listener that comes later gets the building it is in
        final WorkerHarness.Events later = new WorkerHarness.Events();
        // Registered after the building was entered, this listener still gets that building.
        IndoorsFactory.getInstance().registerLocationListener(later);
        await("replayed building", new Callable<Boolean>() {
            public Boolean call() {
                return !later.buildings.isEmpty();
            }
        });
        assertEquals(1001L, later.buildings.get(0).getId());

        List<Zone> zones = zones();
        List<String> names = new ArrayList<String>();
        for (Zone zone : zones) {
            names.add(zone.getName());
        }
        // containsAll lets the map have other zones too; the message lists the names found.
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("A1", "A2", "A3", "A4", "B1", "B2")));

        // a tile of the ground floor
        Building building = events.buildings.get(0);
        Floor ground = building.getFloorByLevel(0);
        // The first tile of the ground floor's default map, at tile position 0, 0.
        final TileKey key = new TileKey(building, ground, ground.getDefaultMap().getTiles().get(0), 0, 0);
        final List<Bitmap> tiles = new CopyOnWriteArrayList<Bitmap>();
        TileRequester requester = IndoorsFactory.getInstance().getTileRequester(new TileRequester.TileRequestCallback() {
            public void tileFinished(TileKey tileKey, Bitmap bitmap) {
                // Only the reply for this key counts; an error goes to events.error, which the
                // last assertion checks.
                if (tileKey.equals(key)) {
                    tiles.add(bitmap);
                }
            }

            public void onError(IndoorsException error) {
                events.error = error;
            }
        });
        requester.requestTile(key);
        await("tile", new Callable<Boolean>() {
            public Boolean call() {
                return !tiles.isEmpty();
            }
        });
        assertTrue(tiles.get(0).getWidth() > 0);

        // A1 to A2 on the ground floor, A1 to B2 up to the first floor
        Coordinate a1 = centre(zone(zones, "A1"));
        Coordinate a2 = centre(zone(zones, "A2"));
        Coordinate b2 = centre(zone(zones, "B2"));
        List<Coordinate> flat = route(a1, a2);
        // The route starts and ends at the exact points asked for, on the ground floor and on the
        // way up alike.
        assertEquals(a1, flat.get(0));
        assertEquals(a2, flat.get(flat.size() - 1));
        List<Coordinate> up = route(a1, b2);
        assertEquals(a1, up.get(0));
        assertEquals(b2, up.get(up.size() - 1));
        // the routes were found on copies: the loaded graph is as it was
        assertEquals(10, Worker.locator.getLoadedMap().getWaypointsFuture().get().size());
        assertNull(events.error);
    }

    /**
     * Scan results that match a fingerprint point of the sample map give a position near it.
     */
    @Test
    public void scanResultsMatchingFingerprintPointGivePosition() throws Exception {
        start(KEY, false);
        awaitBuilding();

        // the signal means recorded at an inner fingerprint point of the ground floor
        final List<ScanResult> results = new ArrayList<ScanResult>();
        final int px = 15000;
        final int py = 15000;
        // Finds the id of the fingerprint point at (15000, 15000) on level 0 in the service's
        // database.
        Cursor point = Worker.locator.getDatabase().rawQuery("SELECT p.id FROM fingerprint_point p "
                + "JOIN floor f ON f.id = p.floor_id WHERE f.level = 0 AND p.x = ? AND p.y = ?",
                new String[] {String.valueOf(px), String.valueOf(py)});
        assertTrue(point.moveToFirst());
        String pointId = point.getString(0);
        point.close();
        // One row per network measured at that point; each becomes a scan result with the BSSID
        // formatted from the stored number and the level rounded from the mean.
        Cursor means = Worker.locator.getDatabase().rawQuery("SELECT n.bssid, s.mean FROM fingerprint f "
                + "JOIN network n ON n.id = f.network_id JOIN statistic s ON s.fingerprint_id = f.id WHERE f.point_id = ?",
                new String[] {pointId});
        while (means.moveToNext()) {
            ScanResult result = new ScanResult();
            result.BSSID = BssidFormatter.format(means.getLong(0));
            result.SSID = "sample";
            result.level = (int) Math.round(means.getDouble(1));
            result.frequency = 2412;
            results.add(result);
        }
        means.close();
        // An empty list would mean the point has no measurements and the scan could not match
        // anything.
        assertFalse(results.isEmpty());

        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The shadowed WifiManager now returns these results to whoever reads them.
        shadowOf(wifi).setScanResults(results);
        // An array so the anonymous Callable can update the time of the last broadcast.
        final long[] lastScan = {0};
        // the filters may need a few rounds to settle on the point
        await("position near the fingerprint point", new Callable<Boolean>() {
            public Boolean call() {
                // Broadcasts that new results are available at most every 500 ms, so the service
                // reads the same scan again on later rounds.
                if (System.currentTimeMillis() - lastScan[0] > 500) {
                    lastScan[0] = System.currentTimeMillis();
                    app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                }
                for (Coordinate position : events.positions) {
                    // A position counts if it is on level 0 and no more than 2000 from the point
                    // in a straight line.
                    if (position.z == 0 && Math.hypot(position.x - px, position.y - py) <= 2000) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * While evaluation mode is on, the values a client sends reach the listeners as positions;
     * once it is off, they are dropped.
     */
    @Test
    public void evaluationModePassesClientValuesAsPositions() throws Exception {
        start(KEY, true);
        awaitBuilding();
        Indoors indoors = IndoorsFactory.getInstance();

        Bundle values = new Bundle();
        // The service reads the keys "coordinate" and "accuracy" from the bundle.
        values.putSerializable("coordinate", new Coordinate(1234, 5678, 1));
        values.putInt("accuracy", 3000);
        indoors.sendRandomValues(values);
        await("evaluation position", new Callable<Boolean>() {
            public Boolean call() {
                return !events.positions.isEmpty();
            }
        });
        // The coordinate sent comes back as the position unchanged.
        assertEquals(new Coordinate(1234, 5678, 1), events.positions.get(0));

        indoors.disableEvaluationMode();
        Bundle more = new Bundle();
        more.putSerializable("coordinate", new Coordinate(1, 2, 0));
        more.putInt("accuracy", 3000);
        indoors.sendRandomValues(more);
        // the service handles messages in order: once the zones are back, the value was handled
        zones();
        // The value sent after disableEvaluationMode did not add a second position.
        assertEquals(1, events.positions.size());
    }

    /**
     * DirectNet that a client started listens for peers until that client stops it.
     */
    @Test
    public void directNetStopsWhenItsClientStopsIt() throws Exception {
        // Loopback and port 0, so the system picks a free port and getLocalPort shows whether it
        // is listening.
        DirectNet.instance.listenAddress = InetAddress.getByName("127.0.0.1");
        DirectNet.instance.port = 0;
        start(KEY, false);
        awaitBuilding();
        IndoorsFactory.getInstance().startDirectNet();
        await("listening", new Callable<Boolean>() {
            public Boolean call() {
                // getLocalPort returns -1 while DirectNet is not listening.
                return DirectNet.instance.getLocalPort() != -1;
            }
        });
        IndoorsFactory.getInstance().stopDirectNet();
        await("stopped", new Callable<Boolean>() {
            public Boolean call() {
                return DirectNet.instance.getLocalPort() == -1;
            }
        });
    }

    /**
     * A sender that is not a registered client gets no map located and an error for a route; the
     * service goes on answering its client.
     */
    @Test
    public void unregisteredSenderIsRefusedAndServiceGoesOn() throws Exception {
        start(KEY, false);
        awaitBuilding();
        final List<Integer> replies = new CopyOnWriteArrayList<Integer>();
        // Handles its replies on the main looper, which await idles, and records each message
        // code.
        Messenger stranger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
        // Asks the service to locate the map of the building just entered, with the stranger as
        // sender.
        Message locate = Message.obtain(null, MessageType.SERVICE_SET_LOCATED_MAP.ordinal());
        locate.getData().putString("indoorsMapFile", events.buildings.get(0).getIndoorsMapFile().getAbsolutePath());
        locate.replyTo = stranger;
        Worker.messenger.send(locate);
        // A routing request that names the stranger as its listener and carries no coordinates.
        Message route = Message.obtain(null, MessageType.SERVICE_ROUTING_A_TO_B.ordinal());
        route.getData().putParcelable("mainListener", stranger);
        route.replyTo = stranger;
        Worker.messenger.send(route);
        await("route reply", new Callable<Boolean>() {
            public Boolean call() {
                return !replies.isEmpty();
            }
        });
        // The first reply the stranger gets is CLIENT_ERROR.
        assertEquals(MessageType.CLIENT_ERROR.ordinal(), (int) replies.get(0));
        // The registered client still gets its zones after the refused messages.
        assertFalse(zones().isEmpty());
    }

    /**
     * A stored licence that has expired admits nobody; the server refuses the key, the client is
     * told with an AUTH error code and the stored licence is dropped.
     */
    @Test
    public void refusedLicenceSendsAuthErrorAndDropsStoredLicence() throws Exception {
        // Port 0 gives a free port; each request is recorded as method, path and licence header
        // and answered with 404 and no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final List<String> requests = new CopyOnWriteArrayList<String>();
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + exchange.getRequestHeaders().getFirst("X-License-Key"));
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        // Repoints the settings at this server and stores a licence for expired-key that ended a
        // second ago.
        WorkerHarness.pointAt(server.getAddress().getPort());
        WorkerHarness.storeLicence("expired-key", System.currentTimeMillis() - 1000);
        try {
            start("expired-key", false);
            await("refusal", new Callable<Boolean>() {
                public Boolean call() {
                    return events.error != null;
                }
            });
        } finally {
            // Stopped in finally so a timed-out wait leaves no server running.
            server.stop(0);
        }
        assertEquals(ErrorCode.AUTH_LICENSE_NOTEXISTING, events.error.getErrorCode());
        assertFalse(events.connected);
        // The check reached the server as a GET of the licence path carrying the key in
        // X-License-Key.
        assertTrue(requests.toString(), requests.contains("GET /api/v1/license expired-key"));
        // An expiry of 0 means the stored licence was removed.
        assertEquals(0, Worker.licenseStore.getExpiry("expired-key"));
    }

    /**
     * A stored licence admits the client at once; when the server then refuses the key, the
     * client that is already connected is told with an AUTH error code.
     */
    @Test
    public void refusalAfterStoredLicenceAdmittedReachesConnectedClient() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        // KEY keeps the valid licence startWorker stored; only the server now refuses it.
        WorkerHarness.pointAt(server.getAddress().getPort());
        try {
            start(KEY, false);
            await("refusal", new Callable<Boolean>() {
                public Boolean call() {
                    return events.error != null;
                }
            });
        } finally {
            server.stop(0);
        }
        // The client was connected through the stored licence before the refusal arrived.
        assertTrue(events.connected);
        assertEquals(ErrorCode.AUTH_LICENSE_NOTEXISTING, events.error.getErrorCode());
    }

    /**
     * Without a stored licence and with the server out of reach, the client is not registered
     * and is told that the check could not be made.
     */
    @Test
    public void unreachableServerWithoutStoredLicenceRefusesClient() throws Exception {
        // No licence is stored for this key, and nothing answers on the port the settings name.
        start("unknown-key", false);
        await("error", new Callable<Boolean>() {
            public Boolean call() {
                return events.error != null;
            }
        });
        // The error code says the required server check could not be made, not that the key was
        // refused.
        assertEquals(ErrorCode.AUTH_OBLIGATORY_IO_REQUEST, events.error.getErrorCode());
        assertFalse(events.connected);
    }
}
