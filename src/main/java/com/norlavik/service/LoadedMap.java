package com.norlavik.service;

import android.database.sqlite.SQLiteDatabase;

import com.norlavik.model.Building;
import com.norlavik.model.Device;
import com.norlavik.model.Floor;
import com.norlavik.model.WayPoint;
import com.norlavik.model.Zone;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * An opened map: the unpacked map file, its open indoors.db and what was loaded from it. The
 * waypoints are loaded in the background.
 */
public class LoadedMap {

    /**
     * The map data as the compass uses it.
     */
    public static class MapInfo {

        private final Float rotation;

        MapInfo(Float rotation) {
            this.rotation = rotation;
        }

        /**
         * Degrees, null if unknown.
         */
        public Float getRotation() {
            return rotation;
        }
    }

    private final File mapFile;
    private final SQLiteDatabase database;
    private final Building building;
    private final MapInfo map;
    private final List<Zone> zones;
    private final List<Zone> extraZones;
    private final Map<Long, Device> devices;
    private final Future<List<WayPoint>> waypointsFuture;

    /**
     * The directory a map file is unpacked into. It depends on the file's modification time, so a
     * replaced map file is unpacked anew.
     */
    public static File getMapDir(File mapFile) {
        return new File(mapFile.getParentFile(), mapFile.getName() + "." + mapFile.lastModified());
    }

    /**
     * Unpacks the map file if needed, opens its indoors.db and loads the building, zones and
     * devices; the waypoints are loaded on the executor.
     * 
     * @throws IOException if the map file can't be unpacked
     */
    public LoadedMap(File mapFile, ExecutorService executor) throws IOException {
        this.mapFile = mapFile;
        database = BuildingLoader.openMap(mapFile);
        if (database == null) {
            throw new IOException("can't unpack " + mapFile);
        }
        building = BuildingLoader.loadFromDatabase(database);
        map = new MapInfo((float) building.getRotation());
        final Map<Long, Floor> floors = new HashMap<Long, Floor>();
        for (Floor floor : building.getFloors().values()) {
            floors.put(floor.getId(), floor);
        }
        zones = BuildingLoader.loadZones(database, floors, false);
        extraZones = BuildingLoader.loadZones(database, floors, true);
        devices = BuildingLoader.loadDevices(database);
        waypointsFuture = executor.submit(new Callable<List<WayPoint>>() {
            @Override
            public List<WayPoint> call() {
                return BuildingLoader.loadWaypoints(database, floors);
            }
        });
    }

    public File getMapFile() {
        return mapFile;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public Building getBuilding() {
        return building;
    }

    public MapInfo getMap() {
        return map;
    }

    public List<Zone> getZones() {
        return zones;
    }

    public List<Zone> getExtraZones() {
        return extraZones;
    }

    public Map<Long, Device> getDevices() {
        return devices;
    }

    public Future<List<WayPoint>> getWaypointsFuture() {
        return waypointsFuture;
    }

    public void close() {
        database.close();
    }
}
