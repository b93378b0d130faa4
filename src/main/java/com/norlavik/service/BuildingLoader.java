/*
 * Builds model objects from a map file's SQLite database. openMap unpacks the file once into its
 * map directory and opens indoors.db read-only, and each load method then turns the rows of one or
 * two queries into model objects. Rows refer to each other by database id, so the id-keyed maps
 * returned by one loader are the lookup tables the next one needs: floors before walls, zones,
 * waypoints, clusters and points; clusters before points; networks and points before fingerprints;
 * fingerprints and devices before statistics. loadBuilding and loadZones(File) open and close
 * their own database, and the other loaders take an open one and close only their cursors.
 */
package com.norlavik.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norlavik.model.Building;
import com.norlavik.model.Cluster;
import com.norlavik.model.Device;
import com.norlavik.model.EdgePoint;
import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.Network;
import com.norlavik.model.Networktype;
import com.norlavik.model.Statistic;
import com.norlavik.model.Wall;
import com.norlavik.model.WayPoint;
import com.norlavik.model.WaypointLink;
import com.norlavik.model.Zone;
import com.norlavik.shared.Coordinate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads map files and their indoors.db. See src/main/sql/1001.sql for the tables.
 */
public class BuildingLoader {

    /**
     * The anonymous subclass's enclosing class is BuildingLoader.
     */
    private static final Logger logger = LoggerFactory
            .getLogger(new Object() {
            }.getClass().getEnclosingClass());

    /**
     * Reads the building of a map file, unpacking it first if needed.
     * 
     * @return null if the file is not a readable map
     */
    public static Building loadBuilding(File mapFile) {
        // Declared outside the try so finally can close it; it stays null when openMap returns
        // null or throws.
        SQLiteDatabase db = null;
        try {
            db = openMap(mapFile);
            // A SQLiteException from opening or reading is caught below, including the missing
            // building row, so every failure ends as null.
            return db == null ? null : loadFromDatabase(db);
        } catch (SQLiteException e) {
            logger.error("corrupt map " + mapFile + ": " + e.getMessage());
            return null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The zones of a map file (without the extra zones), empty if the file is not a readable map.
     */
    public static List<Zone> loadZones(File mapFile) {
        SQLiteDatabase db = null;
        try {
            db = openMap(mapFile);
            if (db == null) {
                return Collections.emptyList();
            }
            // Floors are loaded only so each zone can be given its floor object; walls are not
            // read.
            return loadZones(db, loadFloors(db), false);
        } catch (SQLiteException e) {
            logger.error("can't read zones of " + mapFile + ": " + e.getMessage());
            return Collections.emptyList();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The map files (*.idm, *.idp) in a directory.
     */
    public static Iterable<File> listMaps(File dir) {
        // Only the name suffix is tested, and case-sensitively, so "a.IDM" is not listed.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(".idm") || name.endsWith(".idp");
            }
        });
        // listFiles gives null when dir isn't a readable directory; that becomes an empty list.
        return files == null ? Collections.<File>emptyList() : Arrays.asList(files);
    }

    /**
     * Unpacks the map file into {@link LoadedMap#getMapDir(File)} if that directory does not exist
     * yet, and opens its indoors.db read-only.
     * 
     * @return null if the file could not be unpacked
     */
    static SQLiteDatabase openMap(File mapFile) {
        File mapDir = LoadedMap.getMapDir(mapFile);
        // Unpacking happens only when the directory is absent; an existing directory is opened as
        // it is.
        if (!mapDir.exists()) {
            // Short-circuit: the copy runs only after mkdirs created the directory.
            if (!mapDir.mkdirs() || !FileCopier.copy(mapFile, mapDir)) {
                return null;
            }
        }
        // openDatabase throws SQLiteException when indoors.db can't be opened; the public callers
        // catch it.
        return SQLiteDatabase.openDatabase(new File(mapDir, "indoors.db").getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * The building with its metadata and its floors (keyed by level) with their walls.
     */
    public static Building loadFromDatabase(SQLiteDatabase db) {
        Building building = new Building();
        Cursor c = db.rawQuery("SELECT id, name, lat_origin, lon_origin, rotation FROM building", null);
        try {
            // Only the first building row is read; an empty table is reported like any other
            // corrupt map.
            if (!c.moveToFirst()) {
                throw new SQLiteException("no building");
            }
            building.setId(c.getLong(0));
            building.setName(c.getString(1));
            building.setLatOrigin(c.getDouble(2));
            building.setLonOrigin(c.getDouble(3));
            building.setRotation(c.getDouble(4));
        } finally {
            c.close();
        }
        // A repeated key overwrites the earlier value in the metadata map.
        c = db.rawQuery("SELECT key, value FROM metadata", null);
        try {
            while (c.moveToNext()) {
                building.getMetadata().put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        // Walls are attached through the id-keyed floors, because wall rows name their floor by
        // id.
        Map<Long, Floor> floors = loadFloors(db);
        loadWalls(db, floors);
        // Re-keyed by level for the building. Two floors on the same level keep only the one read
        // last.
        Map<Integer, Floor> byLevel = new HashMap<Integer, Floor>();
        for (Floor floor : floors.values()) {
            byLevel.put(floor.getLevel(), floor);
        }
        building.setFloors(byLevel);
        return building;
    }

    /**
     * A metadata value of the building, null if absent.
     */
    public static String getMetadata(Building building, String key) {
        // Returns null instead of failing when the metadata map is null.
        return building.getMetadata() == null ? null : building.getMetadata().get(key);
    }

    public static Map<Long, Floor> loadFloors(SQLiteDatabase db) {
        // LinkedHashMap keeps the ORDER BY level order for callers that iterate the values.
        Map<Long, Floor> floors = new LinkedHashMap<Long, Floor>();
        Cursor c = db.rawQuery("SELECT id, level, name, mm_left_origin, mm_top_origin, mm_per_pixel_base, "
                + "image_width, image_height, max_tile_size FROM floor ORDER BY level", null);
        try {
            while (c.moveToNext()) {
                Floor floor = new Floor();
                floor.setId(c.getLong(0));
                floor.setLevel(c.getInt(1));
                floor.setName(c.getString(2));
                floor.setMmLeftOrigin(c.getInt(3));
                floor.setMmTopOrigin(c.getInt(4));
                floor.setMmPerPixelBase(c.getDouble(5));
                floor.setImageWidth(c.getInt(6));
                floor.setImageHeight(c.getInt(7));
                floor.setMaxTileSize(c.getInt(8));
                floors.put(floor.getId(), floor);
            }
        } finally {
            c.close();
        }
        return floors;
    }

    /**
     * Sets the walls (two-point segments) of the given floors; a floor without walls gets an empty
     * list.
     */
    public static void loadWalls(SQLiteDatabase db, Map<Long, Floor> floors) {
        // Resetting first gives floors without wall rows an empty list, and a second call on the
        // same floors doesn't double their walls.
        for (Floor floor : floors.values()) {
            floor.setWalls(new ArrayList<Wall>());
        }
        Cursor c = db.rawQuery("SELECT floor_id, x1, y1, x2, y2 FROM wall", null);
        try {
            while (c.moveToNext()) {
                // Each wall row must name one of the given floors, because floor is dereferenced
                // below.
                Floor floor = floors.get(c.getLong(0));
                Wall wall = new Wall();
                wall.setFloor(floor);
                // Every wall gets exactly two edge points, (x1, y1) first and then (x2, y2).
                addEdgePoint(wall, new MapPoint(c.getInt(1), c.getInt(2)));
                addEdgePoint(wall, new MapPoint(c.getInt(3), c.getInt(4)));
                floor.getWalls().add(wall);
            }
        } finally {
            c.close();
        }
    }

    private static void addEdgePoint(Wall wall, MapPoint point) {
        EdgePoint p = new EdgePoint();
        p.setEdge(wall);
        p.setMapPoint(point);
        wall.getEdgePoints().add(p);
    }

    /**
     * The zones (extra = false) or the extra debug zones (extra = true) on the given floors.
     */
    public static List<Zone> loadZones(SQLiteDatabase db, Map<Long, Floor> floors, boolean extra) {
        Map<Long, Zone> zones = new LinkedHashMap<Long, Zone>();
        // The flag is bound as the text "1" or "0", picking one kind of zone per call.
        Cursor c = db.rawQuery("SELECT id, floor_id, name, description FROM zone WHERE extra = ? ORDER BY id",
                new String[] { extra ? "1" : "0" });
        try {
            while (c.moveToNext()) {
                Zone zone = new Zone();
                zone.setId(c.getLong(0));
                zone.setFloor(floors.get(c.getLong(1)));
                zone.setName(c.getString(2));
                zone.setDescription(c.getString(3));
                zones.put(zone.getId(), zone);
            }
        } finally {
            c.close();
        }
        // Ordered by zone and seq so each polygon gets its corners in order. Points of zones not
        // loaded above, such as those of the other kind, are skipped.
        c = db.rawQuery("SELECT zone_id, x, y FROM zone_point ORDER BY zone_id, seq", null);
        try {
            while (c.moveToNext()) {
                Zone zone = zones.get(c.getLong(0));
                if (zone != null) {
                    zone.getPoints().add(new MapPoint(c.getInt(1), c.getInt(2)));
                }
            }
        } finally {
            c.close();
        }
        // A new list in id order; the zone rows themselves are not kept.
        return new ArrayList<Zone>(zones.values());
    }

    /**
     * The routing graph on the given floors. Each link row joins its two waypoints both ways.
     */
    public static List<WayPoint> loadWaypoints(SQLiteDatabase db, Map<Long, Floor> floors) {
        // The database id keys the map only while loading; the WayPoint doesn't keep it.
        Map<Long, WayPoint> waypoints = new LinkedHashMap<Long, WayPoint>();
        Cursor c = db.rawQuery("SELECT id, floor_id, x, y FROM waypoint ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                WayPoint wp = new WayPoint();
                wp.setFloor(floors.get(c.getLong(1)));
                wp.setMapPoint(new MapPoint(c.getInt(2), c.getInt(3)));
                waypoints.put(c.getLong(0), wp);
            }
        } finally {
            c.close();
        }
        c = db.rawQuery("SELECT from_id, to_id, cost FROM waypoint_link", null);
        try {
            while (c.moveToNext()) {
                // Each link row must name two loaded waypoints, since both are dereferenced below.
                WayPoint a = waypoints.get(c.getLong(0));
                WayPoint b = waypoints.get(c.getLong(1));
                // Two directed links with the same cost, so the graph can be walked from either
                // end; a pair stored in both directions in the table yields two links each way.
                a.addConnection(link(a, b, c.getDouble(2)));
                b.addConnection(link(b, a, c.getDouble(2)));
            }
        } finally {
            c.close();
        }
        return new ArrayList<WayPoint>(waypoints.values());
    }

    private static WaypointLink link(WayPoint from, WayPoint to, double cost) {
        WaypointLink link = new WaypointLink();
        link.setFrom(from);
        link.setTo(to);
        link.setCost(cost);
        return link;
    }

    public static Map<Long, Device> loadDevices(SQLiteDatabase db) {
        Map<Long, Device> devices = new HashMap<Long, Device>();
        Cursor c = db.rawQuery("SELECT id, name FROM device", null);
        try {
            while (c.moveToNext()) {
                // Only the name goes into the Device; its id lives on as the map key.
                devices.put(c.getLong(0), new Device(c.getString(1)));
            }
        } finally {
            c.close();
        }
        return devices;
    }

    public static Map<Long, Network> loadNetworks(SQLiteDatabase db) {
        Map<Long, Network> networks = new HashMap<Long, Network>();
        Cursor c = db.rawQuery("SELECT id, bssid, type FROM network", null);
        try {
            while (c.moveToNext()) {
                Network network = new Network();
                network.setBssid(c.getLong(1));
                // valueOf needs the exact constant name, so any type other than "WLAN" throws
                // IllegalArgumentException, which is not a SQLiteException.
                network.setNetworktype(Networktype.valueOf(c.getString(2)));
                networks.put(c.getLong(0), network);
            }
        } finally {
            c.close();
        }
        return networks;
    }

    /**
     * Clusters group reference points by floor; networks and devices are not referenced by them.
     */
    public static Map<Long, Cluster> loadClusters(SQLiteDatabase db, Map<Long, Network> networks,
            Map<Long, Device> devices, Map<Long, Floor> floors) {
        Map<Long, Cluster> clusters = new HashMap<Long, Cluster>();
        Cursor c = db.rawQuery("SELECT id, floor_id FROM cluster", null);
        try {
            while (c.moveToNext()) {
                Cluster cluster = new Cluster();
                // An unknown floor_id leaves the cluster's floor null.
                cluster.setFloor(floors.get(c.getLong(1)));
                clusters.put(c.getLong(0), cluster);
            }
        } finally {
            c.close();
        }
        return clusters;
    }

    /**
     * Reference points; the coordinate's z is the floor level.
     */
    public static Map<Long, FingerprintPoint> loadFingerprintPoints(SQLiteDatabase db, Map<Long, Floor> floors,
            Map<Long, Cluster> clusters) {
        Map<Long, FingerprintPoint> points = new HashMap<Long, FingerprintPoint>();
        Cursor c = db.rawQuery("SELECT id, floor_id, cluster_id, x, y FROM fingerprint_point", null);
        try {
            while (c.moveToNext()) {
                FingerprintPoint point = new FingerprintPoint();
                // z is the floor's level, not its id; the point's floor must be among the given
                // floors, since getLevel is called on it.
                point.setCoordinate(new Coordinate(c.getInt(3), c.getInt(4), floors.get(c.getLong(1)).getLevel()));
                point.setCluster(clusters.get(c.getLong(2)));
                points.put(c.getLong(0), point);
            }
        } finally {
            c.close();
        }
        return points;
    }

    /**
     * Fingerprints, each also entered into its point's fingerprintsByNetwork.
     */
    public static Map<Long, Fingerprint> loadFingerprints(SQLiteDatabase db, Map<Long, Network> networks,
            Map<Long, FingerprintPoint> points) {
        Map<Long, Fingerprint> fingerprints = new HashMap<Long, Fingerprint>();
        Cursor c = db.rawQuery("SELECT id, point_id, network_id FROM fingerprint", null);
        try {
            while (c.moveToNext()) {
                // The point must exist, since its fingerprint map is written below.
                FingerprintPoint point = points.get(c.getLong(1));
                Fingerprint fingerprint = new Fingerprint();
                fingerprint.setNetwork(networks.get(c.getLong(2)));
                fingerprint.setFingerprintPoint(point);
                // Keyed by the Network object, so a second fingerprint of the same point and
                // network replaces the first here while both stay in the returned map.
                point.getFingerprintsByNetwork().put(fingerprint.getNetwork(), fingerprint);
                fingerprints.put(c.getLong(0), fingerprint);
            }
        } finally {
            c.close();
        }
        return fingerprints;
    }

    /**
     * Statistics, each also entered into its fingerprint's list and per-device map.
     */
    public static Map<Long, Statistic> loadStatistics(SQLiteDatabase db, Map<Long, Fingerprint> fingerprints,
            Map<Long, Device> devices) {
        Map<Long, Statistic> statistics = new HashMap<Long, Statistic>();
        Cursor c = db.rawQuery("SELECT id, fingerprint_id, device_id, mean, variance, amount FROM statistic", null);
        try {
            while (c.moveToNext()) {
                // The fingerprint must be loaded, since its collections are written below.
                Fingerprint fingerprint = fingerprints.get(c.getLong(1));
                Statistic statistic = new Statistic();
                statistic.setFingerprint(fingerprint);
                statistic.setDevice(devices.get(c.getLong(2)));
                // setMean takes a primitive, so every loaded statistic has a non-null mean.
                statistic.setMean(c.getDouble(3));
                statistic.setVariance(c.getDouble(4));
                statistic.setAmount(c.getInt(5));
                fingerprint.getStatistics().add(statistic);
                // Devices are shared per id, so a second row for the same fingerprint and device
                // replaces the first in this map.
                fingerprint.getStatisticByDevice().put(statistic.getDevice(), statistic);
                statistics.put(c.getLong(0), statistic);
            }
        } finally {
            c.close();
        }
        return statistics;
    }
}
