/*
 * Runs the client library against the Worker service started in process by WorkerHarness, using
 * the map asset maps/1001.idp. setUp creates the Indoors instance and pumps WorkerHarness.idle
 * until the service callback reports a connection. tearDown releases the instance with that same
 * callback and then destroys the service. Replies arrive as callbacks, so each wait pumps idle in
 * a loop capped at 300 or 500 rounds and then checks what came in. A reply that never arrives
 * therefore shows up as an empty list, a null, or an index error, not as a hang.
 */
package com.norlavik.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.norlavik.library.callbacks.DebugInfoCallback;
import com.norlavik.library.callbacks.ImportedBuildingCallback;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.callbacks.ZoneCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.DebugInfo;
import com.norlavik.library.model.Zone;
import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The client library joined with the Worker service on the sample map.
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorsTest {

    private ServiceController<Worker> worker;
    private Indoors indoors;
    /**
     * A one-element array, so the anonymous callback can set it and the setUp loop can read it.
     */
    private final boolean[] connected = new boolean[1];
    private final IndoorsServiceCallback serviceCallback = new IndoorsServiceCallback() {
        @Override
        public void connected() {
            connected[0] = true;
        }

        @Override
        public void onError(IndoorsException error) {
            // Any error from the service fails the current test at once.
            throw new AssertionError(error);
        }
    };

    /** Records the events a location listener receives. */
    private static class Recorder extends IndoorsLocationAdapter {
        final List<Building> buildings = new ArrayList<Building>();
        final List<Coordinate> positions = new ArrayList<Coordinate>();

        @Override
        public void buildingLoaded(Building building) {
            buildings.add(building);
        }

        @Override
        public void positionUpdated(Coordinate coordinate, int accuracy) {
            positions.add(coordinate);
        }
    }

    @Before
    public void setUp() throws Exception {
        worker = WorkerHarness.startWorker();
        IndoorsFactory.createInstance(RuntimeEnvironment.getApplication(), "sample-key", serviceCallback);
        for (int i = 0; i < 500 && !connected[0]; i++) {
            WorkerHarness.idle();
        }
        // Read after the loop; if the connection never came, the later calls on this instance are
        // what fail.
        indoors = IndoorsFactory.getInstance();
    }

    @After
    public void tearDown() {
        // Released with the same callback that created it, before the service it talks to is
        // destroyed.
        IndoorsFactory.releaseInstance(serviceCallback);
        worker.destroy();
    }

    @Test
    public void locateImportedBuildingFromMapDirectory() throws Exception {
        // The map is copied into its own directory on external storage, which Robolectric
        // provides.
        File dir = new File(Environment.getExternalStorageDirectory(), "fairmaps");
        dir.mkdirs();
        File map = new File(dir, "hall.idp");
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("maps/1001.idp");
        FileOutputStream out = new FileOutputStream(map);
        byte[] buf = new byte[8192];
        // Copies until read returns -1; the > 0 check would also stop on a read of 0 bytes.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();

        indoors.addMapDirectory(dir);
        final List<Building> imported = new ArrayList<Building>();
        indoors.getImportedBuildings(new ImportedBuildingCallback() {
            @Override
            public void setImportedBuildings(ArrayList<Building> buildings) {
                imported.addAll(buildings);
            }
        });
        for (int i = 0; i < 300 && imported.isEmpty(); i++) {
            WorkerHarness.idle();
        }
        Building fromDirectory = null;
        for (Building building : imported) {
            // The list can hold buildings from other sources, so the one whose map file equals the
            // copied file is picked out.
            if (map.equals(building.getIndoorsMapFile())) {
                fromDirectory = building;
            }
        }
        assertNotNull(fromDirectory);

        // before a building is located, debug zones are answered with an error: an empty list
        assertTrue(debugZones(fromDirectory).isEmpty());

        Recorder listener = new Recorder();
        indoors.registerLocationListener(listener);
        indoors.setLocatedBuilding(fromDirectory, null);
        for (int i = 0; i < 300 && listener.buildings.isEmpty(); i++) {
            WorkerHarness.idle();
        }
        assertEquals(map, listener.buildings.get(0).getIndoorsMapFile());
        // The sample map has two floors.
        assertEquals(2, listener.buildings.get(0).getFloors().size());

        // Once the building is located, the same request returns real zones, six or more of them.
        assertTrue(debugZones(fromDirectory).size() >= 6);
    }

    private ArrayList<Zone> debugZones(Building building) {
        final List<ArrayList<Zone>> replies = new ArrayList<ArrayList<Zone>>();
        indoors.getDebugZones(building, new ZoneCallback() {
            @Override
            public void setZones(ArrayList<Zone> received) {
                replies.add(received);
            }
        });
        for (int i = 0; i < 300 && replies.isEmpty(); i++) {
            WorkerHarness.idle();
        }
        // Throws an index error if no reply came within 300 rounds, which fails the test.
        return replies.get(0);
    }

    private DebugInfo awaitDebugInfo() {
        final DebugInfo[] debugInfo = new DebugInfo[1];
        indoors.getDebugInfo(new DebugInfoCallback() {
            @Override
            public void setDebugInfo(DebugInfo info) {
                debugInfo[0] = info;
            }
        });
        for (int i = 0; i < 300 && debugInfo[0] == null; i++) {
            WorkerHarness.idle();
        }
        // Null if no reply came within 300 rounds.
        return debugInfo[0];
    }

    @Test
    public void debugInfoUsernameAndListenerRemoval() {
        indoors.setUsername("visitor");
        assertNotNull(awaitDebugInfo());
        // Worker.userName is a static field read directly. The debug-info round trip above ensures
        // the username command has already been handled.
        assertEquals("visitor", Worker.userName);

        // a plain listener is wrapped on registration and told once however often it is
        // registered; it gets no more events once removed as often as registered
        final List<Coordinate> removedGot = new ArrayList<Coordinate>();
        IndoorsLocationListener removed = new IndoorsLocationListener() {
            public void positionUpdated(Coordinate coordinate, int accuracy) {
                removedGot.add(coordinate);
            }

            public void buildingLoaded(Building building) { }
            public void changedFloor(int floorLevel, String floorName) { }
            public void leftBuilding(Building building) { }
            public void loadingBuilding(int progress) { }
            public void orientationUpdated(float angle) { }
            public void onError(IndoorsException error) { }
        };
        Recorder kept = new Recorder();
        // The same listener is registered twice, then the recording one is registered.
        indoors.registerLocationListener(removed);
        indoors.registerLocationListener(removed);
        indoors.registerLocationListener(kept);
        // An update interval of 0 lets each located coordinate be reported.
        indoors.setLocatedCloudBuilding(1001, new LocalizationParameters().setPositionUpdateInterval(0));
        for (int i = 0; i < 300 && kept.buildings.isEmpty(); i++) {
            WorkerHarness.idle();
        }
        // First position: both listeners receive it, and the twice-registered one receives it only
        // once.
        WorkerHarness.locate(new Coordinate(5000, 5000, 0));
        indoors.removeLocationListener(removed);
        // the service handles commands in order: once this is answered, the removal is done
        awaitDebugInfo();
        // One of the two registrations is still in place, so the removed listener receives this
        // second position too.
        WorkerHarness.locate(new Coordinate(6000, 5000, 0));
        for (int i = 0; i < 300 && kept.positions.size() < 2; i++) {
            WorkerHarness.idle();
        }
        indoors.removeLocationListener(removed);
        awaitDebugInfo();
        // The listener has now been removed as often as it was registered, so only the kept
        // recorder gets this position.
        WorkerHarness.locate(new Coordinate(7000, 5000, 0));
        for (int i = 0; i < 300 && kept.positions.size() < 3; i++) {
            WorkerHarness.idle();
        }
        assertEquals(3, kept.positions.size());
        // Two positions, 5000 and 6000, each delivered once even though the listener was
        // registered twice.
        assertEquals(2, removedGot.size());
    }
}
