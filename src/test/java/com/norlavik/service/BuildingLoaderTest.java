/*
 * Loads the shipped sample map 1001.idp through BuildingLoader and LoadedMap and checks what comes
 * out: building id, floor levels, metadata, walls, zones and an extracted tile image; a route from
 * floor 0 to floor 1 on the loaded waypoints; fingerprints with means per device; and that a file
 * of other bytes gives no building and no zones. Each test copies the asset into its own temporary
 * folder, so tests share no files.
 */
package com.norlavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.norlavik.model.Building;
import com.norlavik.model.Cluster;
import com.norlavik.model.Device;
import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.Network;
import com.norlavik.model.Statistic;
import com.norlavik.model.WayPoint;
import com.norlavik.model.Zone;
import com.norlavik.pathing.PathFinder;
import com.norlavik.pathing.WayPointBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildingLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The shipped sample map, copied out of the assets as Worker does. */
    private File sampleMap() throws Exception {
        // The loaders take a File, so the asset stream is written out in 8192-byte chunks until
        // read returns -1.
        File file = new File(tmp.getRoot(), "1001.idp");
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("maps/1001.idp");
        FileOutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return file;
    }

    @Test
    public void sampleMapHasBuildingFloorsZonesAndTiles() throws Exception {
        File map = sampleMap();
        Building building = BuildingLoader.loadBuilding(map);
        assertEquals(1001L, building.getId().longValue());
        // Floors are keyed by level; the sample has levels 0 and 1.
        assertEquals(new TreeSet<Integer>(Arrays.asList(0, 1)), building.getFloors().keySet());
        assertEquals("android:robolectric", BuildingLoader.getMetadata(building, "map_device"));
        assertTrue(building.getFloors().get(1).getWalls().size() > 0);

        StringBuilder names = new StringBuilder();
        for (Zone zone : BuildingLoader.loadZones(map)) {
            names.append(zone.getName()).append(zone.getFloor().getLevel()).append(' ');
            assertEquals(4, zone.getPoints().size());
        }
        // Each entry is the zone name followed by its floor level, so A10 is zone A1 on level 0;
        // the order is the one loadZones returns.
        assertEquals("A10 A20 A30 A40 B11 B21 ", names.toString());
        // Loading extracts the map's images into the directory getMapDir gives for the file; this
        // tile is expected to exist there.
        assertTrue(new File(LoadedMap.getMapDir(map), "images/1/default-map/2/1_1.png").isFile());
        // The copied map is the first file listMaps finds in the folder.
        assertEquals(map, BuildingLoader.listMaps(tmp.getRoot()).iterator().next());
    }

    @Test
    public void sampleMapRoutesFromAHallOnFloor0ToAHallOnFloor1() throws Exception {
        // LoadedMap loads its waypoints on this executor; getWaypointsFuture().get() blocks until
        // that has finished.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        LoadedMap loaded = new LoadedMap(sampleMap(), executor);
        try {
            List<WayPoint> waypoints = loaded.getWaypointsFuture().get();
            Map<Integer, Floor> floors = loaded.getBuilding().getFloors();
            // floors is keyed by level, so get(0) and get(1) are the ground and first floors.
            WayPoint[] ends = WayPointBuilder.buildGraph(waypoints, new MapPoint(5000, 5000), floors.get(0),
                    new MapPoint(35000, 20000), floors.get(1));
            List<WayPoint> path = new PathFinder().findPath(ends[0], ends[1]);
            // The second node is still on floor 0 and the last is on floor 1, so the path changes
            // floor on the way.
            assertTrue(path.size() > 3);
            assertEquals(0, path.get(1).getFloor().getLevel());
            assertEquals(1, path.get(path.size() - 1).getFloor().getLevel());
            assertEquals(Float.valueOf(0), loaded.getMap().getRotation());
        } finally {
            // Closing the map and shutting the executor down ends the worker thread the
            // single-thread executor keeps alive.
            loaded.close();
            executor.shutdown();
        }
    }

    @Test
    public void sampleMapHasFingerprintsWithMeansForTheDevice() throws Exception {
        LoadedMap loaded = new LoadedMap(sampleMap(), Executors.newSingleThreadExecutor());
        SQLiteDatabase db = loaded.getDatabase();
        // Each loader takes the maps built by the ones before it, so this order of calls
        // (networks, then floors, clusters, points, fingerprints, statistics) is required.
        Map<Long, Network> networks = BuildingLoader.loadNetworks(db);
        Map<Long, Device> devices = loaded.getDevices();
        Map<Long, Floor> floors = BuildingLoader.loadFloors(db);
        Map<Long, Cluster> clusters = BuildingLoader.loadClusters(db, networks, devices, floors);
        Map<Long, FingerprintPoint> points = BuildingLoader.loadFingerprintPoints(db, floors, clusters);
        Map<Long, Fingerprint> fingerprints = BuildingLoader.loadFingerprints(db, networks, points);
        Map<Long, Statistic> statistics = BuildingLoader.loadStatistics(db, fingerprints, devices);
        loaded.close();

        assertEquals(6, networks.size());
        // The sample holds one statistic for each fingerprint.
        assertEquals(fingerprints.size(), statistics.size());
        for (FingerprintPoint point : points.values()) {
            assertTrue(point.getFingerprintsByNetwork().size() >= 2);
            for (Fingerprint fp : point.getFingerprintsByNetwork().values()) {
                // Every fingerprint has a statistic for the map's device, with a mean of -40 or
                // lower.
                assertTrue(fp.getStatisticByDevice().get(new Device("android:robolectric")).getMean() <= -40);
            }
        }
    }

    @Test
    public void corruptMapFileGivesNoBuilding() throws Exception {
        File bad = tmp.newFile("broken.idp");
        FileOutputStream out = new FileOutputStream(bad);
        // Bytes that are not a map: loadBuilding returns null and loadZones an empty collection
        // rather than throwing.
        out.write("not a map".getBytes("UTF-8"));
        out.close();
        assertNull(BuildingLoader.loadBuilding(bad));
        assertTrue(BuildingLoader.loadZones(bad).isEmpty());
    }
}
