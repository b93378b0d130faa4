package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A building as handed to the app: its floors with their maps, its geo origin and the map file the
 * service locates and draws it from.
 */
public class Building implements Parcelable {

    public static final Parcelable.Creator<Building> CREATOR = new Parcelable.Creator<Building>() {
        @Override
        public Building createFromParcel(Parcel in) {
            return new Building(in);
        }

        @Override
        public Building[] newArray(int size) {
            return new Building[size];
        }
    };

    private final long id;
    private final double latOrigin;
    private final double lonOrigin;
    private final double rotation;
    /**
     * Sorted by level, lowest first.
     */
    private final List<Floor> floors;
    private final File indoorsMapFile;

    /**
     * @param building       the building as loaded from the map's database or the server
     * @param indoorsMapFile the map file, null while the map has not been downloaded
     * @param mapDir         the directory the map is unpacked to, may be null; the floors' map data
     *                       comes with the model building
     */
    public Building(com.norlavik.model.Building building, File indoorsMapFile, File mapDir) {
        this.id = building.getId() == null ? 0 : building.getId();
        this.latOrigin = building.getLatOrigin();
        this.lonOrigin = building.getLonOrigin();
        this.rotation = building.getRotation();
        this.floors = new ArrayList<Floor>();
        if (building.getFloors() != null) {
            for (com.norlavik.model.Floor floor : building.getFloors().values()) {
                floors.add(new Floor(floor));
            }
        }
        Collections.sort(floors, new Comparator<Floor>() {
            @Override
            public int compare(Floor a, Floor b) {
                return a.getLevel() < b.getLevel() ? -1 : (a.getLevel() == b.getLevel() ? 0 : 1);
            }
        });
        this.indoorsMapFile = indoorsMapFile;
    }

    private Building(Parcel in) {
        this.id = in.readLong();
        this.latOrigin = in.readDouble();
        this.lonOrigin = in.readDouble();
        this.rotation = in.readDouble();
        this.floors = in.createTypedArrayList(Floor.CREATOR);
        String file = in.readString();
        this.indoorsMapFile = file == null ? null : new File(file);
    }

    /**
     * @return the floor with the given id or null
     */
    public Floor getFloorById(long floorId) {
        for (Floor floor : floors) {
            if (floor.getId() == floorId) {
                return floor;
            }
        }
        return null;
    }

    /**
     * @return the floor with the given level or null
     */
    public Floor getFloorByLevel(int level) {
        for (Floor floor : floors) {
            if (floor.getLevel() == level) {
                return floor;
            }
        }
        return null;
    }

    public List<Floor> getFloors() {
        return floors;
    }

    public long getId() {
        return id;
    }

    public File getIndoorsMapFile() {
        return indoorsMapFile;
    }

    public double getLatOrigin() {
        return latOrigin;
    }

    public double getLonOrigin() {
        return lonOrigin;
    }

    /**
     * @return the compass bearing of the building's x axis in degrees
     */
    public double getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return "Building[id=" + id + ", mapFile=" + indoorsMapFile + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeDouble(latOrigin);
        dest.writeDouble(lonOrigin);
        dest.writeDouble(rotation);
        dest.writeTypedList(floors);
        dest.writeString(indoorsMapFile == null ? null : indoorsMapFile.getPath());
    }
}
