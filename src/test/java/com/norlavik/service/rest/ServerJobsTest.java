/*
 * Drives the client library end to end over real HTTP. setUp fills a temporary data folder, starts
 * the backend server on a free port and binds the Worker service, and each test then calls connect
 * before using the library. connect holds the licence check on a silent local socket until the
 * client reports itself connected, then redirects the library to the server, so later requests for
 * the building list, maps, calibrations and batches reach it. Results arrive through callbacks or
 * the shared events listener, so every check polls with await rather than asserting at once.
 * tearDown releases the library before stopping the service and server, then closes the held
 * sockets.
 */
package com.norlavik.service.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.norlavik.library.WorkerHarness.KEY;
import static com.norlavik.library.WorkerHarness.await;
import static com.norlavik.library.WorkerHarness.pointAt;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.norlavik.calibration.CalibrationManager;
import com.norlavik.library.Indoors;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.WorkerHarness;
import com.norlavik.library.callbacks.LoadingBuildingCallback;
import com.norlavik.library.callbacks.OnlineBuildingCallback;
import com.norlavik.library.model.Building;
import com.norlavik.service.LoadedMap;
import com.norlavik.service.Worker;
import com.norlavik.stubs.BackendServer;
import com.norlavik.util.BssidFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

/**
 * The library's server jobs, run by the app's client library through the service against the
 * backend stand-in (stubs/java/com/norlavik/stubs/BackendServer.java) on a free port of
 * 127.0.0.1. Its data folder is a copy of stubs/backend-data plus maps 2002 and 2003, the sample
 * map under other building ids, which are not among the app's assets.
 *
 * The stand-in refuses every licence. So that a client can work, it starts on a stored licence
 * while the licence check goes to a port that takes the request and never answers; the library
 * is pointed at the stand-in once that request is under way.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Used to create the library, send broadcasts and reach system services such as the
     * WifiManager.
     */
    private Application app;
    /**
     * Per-test folder the server serves from; setUp fills it, and the push test reads uploaded
     * batches from its batches subfolder.
     */
    private File dataDir;
    private BackendServer server;
    private ServiceController<Worker> service;
    /**
     * Listening socket that accepts the licence check but never replies; only connect creates it,
     * so it stays null until then.
     */
    private ServerSocket pending;
    /**
     * Accepted sockets are kept open so the licence request stays unanswered until tearDown;
     * copy-on-write because the taker thread adds while other threads read.
     */
    private final List<Socket> held = new CopyOnWriteArrayList<Socket>();
    /**
     * First line of each held request, which connect polls for the licence request line.
     */
    private final List<String> heldRequests = new CopyOnWriteArrayList<String>();
    /**
     * Listener shared with the library: connect polls its connected flag, entered counts its
     * recorded buildings, and tearDown releases the library with it.
     */
    private final WorkerHarness.Events events = new WorkerHarness.Events();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dataDir = RuntimeEnvironment.getTempDirectory().create("backend-data").toFile();
        // Files.copy throws if a target already exists, so this flat copy needs the fresh, empty
        // folder created above.
        for (File file : new File("stubs/backend-data").listFiles()) {
            Files.copy(file.toPath(), new File(dataDir, file.getName()).toPath());
        }
        // Must follow the copy, because deriveMap appends to the copied buildings.properties; both
        // maps are in place before the server is constructed.
        deriveMap(2002, "Sample Annex");
        deriveMap(2003, "Sample Pavilion");
        // Port 0 lets the system pick a free port, read back later through getPort; the app's map
        // assets folder is handed over as well.
        server = new BackendServer(0, dataDir, new File("src/main/assets/maps"));
        server.start();
        service = WorkerHarness.bindWorker();
    }

    @After
    public void tearDown() throws IOException {
        // The library is released first, while the service and server it talks to are still
        // running.
        IndoorsFactory.releaseInstance(events);
        service.destroy();
        server.stop();
        // pending stays null if connect was never reached.
        if (pending != null) {
            pending.close();
        }
        // Closing each held socket ends its unanswered licence request; closing pending above
        // already made the taker's accept throw and end its loop.
        for (Socket socket : held) {
            socket.close();
        }
    }

    /**
     * Writes map <id>.idp into the data folder: the sample map with its building row given the id
     * and the name, which buildings.properties lists.
     */
    private void deriveMap(long id, String name) throws IOException {
        // The sample archive; its indoors.db entry is extracted, edited and written back under the
        // new id.
        ZipFile sample = new ZipFile("src/main/assets/maps/1001.idp");
        File db = new File(dataDir, "indoors.db");
        // Files.copy throws if indoors.db already exists in dataDir, so the delete at the end is
        // what lets a second call succeed.
        Files.copy(sample.getInputStream(sample.getEntry("indoors.db")), db.toPath());
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // No WHERE clause, so every row of the building table gets the new id and name.
        database.execSQL("UPDATE building SET id = ?, name = ?", new Object[] {id, name});
        database.close();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dataDir, id + ".idp")));
        // Every entry is copied under its own name, and only indoors.db is taken from the edited
        // file; for id 2002 this produces 2002.idp in the data folder.
        for (ZipEntry entry : Collections.list(sample.entries())) {
            out.putNextEntry(new ZipEntry(entry.getName()));
            InputStream in = entry.getName().equals("indoors.db") ? new FileInputStream(db) : sample.getInputStream(entry);
            in.transferTo(out);
            in.close();
            out.closeEntry();
        }
        out.close();
        sample.close();
        db.delete();
        // Append mode keeps the copied entries and those of earlier calls; each call adds one
        // line, such as 2002=Sample Annex.
        FileWriter names = new FileWriter(new File(dataDir, "buildings.properties"), true);
        names.write(id + "=" + name + "\n");
        names.close();
    }

    /**
     * Connects the client on its stored licence while the licence check waits on a port that
     * never answers, then points the library at the stand-in.
     */
    private Indoors connect() throws Exception {
        // Port 0 with a backlog of 50, bound to loopback only; its port is the library's target
        // until the licence request has arrived.
        pending = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Accepts connections in a loop, reads only the first request line of each and never
        // writes back, so the client keeps waiting for a reply.
        Thread taker = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket socket = pending.accept();
                        held.add(socket);
                        // readLine blocks until the request line is complete; only then does the
                        // line become visible to the await below.
                        heldRequests.add(new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine());
                    }
                } catch (IOException e) {
                    // closed by tearDown
                }
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the JVM running.
        taker.setDaemon(true);
        taker.start();
        // The address must point at the silent port before the instance is created; otherwise the
        // licence check would go straight to the server and be refused.
        pointAt(pending.getLocalPort());

        // A licence valid for one day (86400000 ms) from now lets the client start without waiting
        // for the check's answer.
        WorkerHarness.storeLicence(KEY, System.currentTimeMillis() + 86400000L);
        IndoorsFactory.createInstance(app, KEY, events);
        // Both conditions are required: the client is up on its stored licence, and the check is
        // blocked on a held socket. Only after that is it safe to redirect, because a check sent
        // later would reach the server.
        await("licence check under way", new Callable<Boolean>() {
            public Boolean call() {
                return events.connected && heldRequests.contains("GET /api/v1/license HTTP/1.1");
            }
        });
        // Every new request now goes to the server, while the held licence request stays pending.
        pointAt(server.getPort());
        return IndoorsFactory.getInstance();
    }

    /**
     * Requests the server's building list and waits for the callback, returning the first list
     * delivered; a copy-on-write list because the callback can run on another thread.
     */
    private List<Building> onlineBuildings(Indoors indoors) throws Exception {
        final List<ArrayList<Building>> result = new CopyOnWriteArrayList<ArrayList<Building>>();
        indoors.getOnlineBuildings(new OnlineBuildingCallback() {
            public void setOnlineBuildings(ArrayList<Building> buildings) {
                result.add(buildings);
            }
        });
        await("online buildings", new Callable<Boolean>() {
            public Boolean call() {
                return !result.isEmpty();
            }
        });
        return result.get(0);
    }

    /**
     * Poll condition that holds once events has recorded at least times entries for building id;
     * each entry counts, so entered(2003, 2) waits for a second entry after the first.
     */
    private Callable<Boolean> entered(final long id, final int times) {
        return new Callable<Boolean>() {
            public Boolean call() {
                int count = 0;
                for (Building building : events.buildings) {
                    count += building.getId() == id ? 1 : 0;
                }
                return count >= times;
            }
        };
    }

    @Test
    public void onlineBuildingsAreTheMapsOfTheServer() throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (Building building : onlineBuildings(connect())) {
            ids.add(building.getId());
        }
        // The expected list is exact: these three ids, in this order, and nothing else.
        assertEquals(Arrays.asList(1001L, 2002L, 2003L), ids);
    }

    /**
     * A building from the online list is downloaded with progress, unpacked and returned whole.
     */
    @Test
    public void getBuildingDownloadsUnpacksAndReturnsBuilding() throws Exception {
        Indoors indoors = connect();
        Building online = null;
        for (Building building : onlineBuildings(indoors)) {
            // Keeps the entry whose id is 2002; if several match, the last one wins.
            online = building.getId() == 2002 ? building : online;
        }
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        final List<Object> result = new CopyOnWriteArrayList<Object>();
        // Success and failure both land in result, so the wait below ends either way; an error
        // would then make the cast to Building throw ClassCastException.
        indoors.getBuilding(online, new LoadingBuildingCallback() {
            public void loadingBuilding(int percent) {
                progress.add(percent);
            }

            public void buildingLoaded(Building building) {
                result.add(building);
            }

            public void onError(IndoorsException error) {
                result.add(error);
            }
        });
        await("building", new Callable<Boolean>() {
            public Boolean call() {
                return !result.isEmpty();
            }
        });
        Building building = (Building) result.get(0);
        assertEquals(2002, building.getId());
        // The derived map keeps the sample's two floors, and floor 1 must already have tiles
        // loaded.
        assertEquals(2, building.getFloors().size());
        assertFalse(building.getFloorByLevel(1).getDefaultMap().getTiles().isEmpty());
        // download progress goes up to 80, unpacking and loading to 100
        assertTrue(progress.toString(), progress.get(0) <= 80 && progress.contains(80) && progress.contains(100));
        File mapFile = new File(Worker.onlineMapsDir, "2002.idp");
        // Matching the served file's byte length shows the download was stored in full.
        assertEquals(new File(dataDir, "2002.idp").length(), mapFile.length());
        // Unpacking places the floor images under the map directory that LoadedMap derives from
        // the stored file.
        assertTrue(new File(LoadedMap.getMapDir(mapFile), "images/1/default-map").isDirectory());
    }

    /**
     * Locating in a building that only the server has downloads its map and enters it; locating
     * in it again uses the unchanged map without downloading it again.
     */
    @Test
    public void cloudBuildingIsDownloadedOnceAndLocated() throws Exception {
        Indoors indoors = connect();
        indoors.registerLocationListener(events);
        // Each call enters the building anew; the second call must reuse the stored map.
        indoors.setLocatedCloudBuilding(2003, new LocalizationParameters());
        await("entered 2003", entered(2003, 1));
        indoors.setLocatedCloudBuilding(2003, new LocalizationParameters());
        await("entered 2003 again", entered(2003, 2));
        // A 304 answer shows the client asked conditionally and the server found the map
        // unchanged.
        await("second map request", new Callable<Boolean>() {
            public Boolean call() {
                return server.answered().contains("GET /api/v1/buildings/2003/map 304");
            }
        });
        // Across both entries there is exactly one full 200 download.
        assertEquals(1, Collections.frequency(server.answered(), "GET /api/v1/buildings/2003/map 200"));
        assertTrue(new File(Worker.onlineMapsDir, "2003.idp").isFile());
    }

    /**
     * The calibrations of a pair are fetched, stored and then used; a pair the server has none
     * for gives none.
     */
    @Test
    public void fetchedCalibrationsAreStoredAndUsed() throws Exception {
        connect();
        // One calibration is returned for this pair of calibration device and scanning device.
        assertEquals(1, CalibrationManager.INSTANCE.fetchAndCache("android:Model A", "android:robolectric").length);
        // The cached values must come back exactly (delta 0): nine coefficients, with only the
        // first two non-zero.
        assertArrayEquals(new double[] {4.5, 0.9, 0, 0, 0, 0, 0, 0, 0},
                CalibrationManager.INSTANCE.getCoefficients("android:Model A", "android:robolectric", null), 0);
        // The fetched pair is written into the licence store's contents.
        assertTrue(Worker.licenseStore.read().contains("android:Model A"));
        // A pair the server has no data for yields an empty array rather than null.
        assertEquals(0, CalibrationManager.INSTANCE.fetchAndCache("android:Model C", "android:robolectric").length);
    }

    /**
     * Locating on a device without a calibration for the map's device, with a network the map
     * does not have, gets both uploaded to the server.
     */
    @Test
    public void uncalibratedPairAndUnknownNetworkArePushed() throws Exception {
        // Set before connect, so the library knows Model B from the start; the expected batch
        // names it as android:Model B.
        ShadowBuild.setModel("Model B");
        Indoors indoors = connect();
        indoors.registerLocationListener(events);
        indoors.setLocatedCloudBuilding(1001, new LocalizationParameters());
        await("entered 1001", entered(1001, 1));
        // Shortens the push interval so a batch is sent while the test waits.
        Worker.batchPusher.setPushInterval(100);

        final List<ScanResult> results = new ArrayList<ScanResult>();
        // Every network the loaded map knows, read from the locator's database; the numeric bssid
        // column is turned into text form by BssidFormatter.
        Cursor networks = Worker.locator.getDatabase().rawQuery("SELECT bssid FROM network", null);
        while (networks.moveToNext()) {
            results.add(scanResult(BssidFormatter.format(networks.getLong(0))));
        }
        networks.close();
        // Not in the map's network table, so it must appear in a pushed batch as an unknown
        // network.
        final String unknown = "02:00:5e:10:00:99";
        results.add(scanResult(unknown));
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Robolectric's WifiManager shadow hands these results to any later scan read.
        shadowOf(wifi).setScanResults(results);
        await("pushed batch", new Callable<Boolean>() {
            public Boolean call() throws IOException {
                // The broadcast is resent on every poll, so each round delivers a fresh scan to
                // the locator.
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                String batches = "";
                // listFiles returns null until the server has created the batches folder, hence
                // the empty fallback.
                File[] files = new File(dataDir, "batches").listFiles();
                for (File file : files != null ? files : new File[0]) {
                    batches += new String(Files.readAllBytes(file.toPath()), "UTF-8");
                }
                // Both the uncalibrated device pair and the extra BSSID must appear somewhere in
                // the uploaded batches, matched as raw JSON text.
                return batches.contains("\"calibrationDevice\":\"android:Model B\",\"scanningDevice\":\"android:robolectric\"")
                        && batches.contains("\"" + unknown + "\"");
            }
        });
    }

    /**
     * Builds a scan entry with a fixed SSID, a level of -60 and a frequency of 2412, so only the
     * BSSID differs between results.
     */
    private static ScanResult scanResult(String bssid) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "sample";
        result.level = -60;
        result.frequency = 2412;
        return result;
    }
}
