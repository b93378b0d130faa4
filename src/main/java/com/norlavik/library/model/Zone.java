/*
 * Converts a model zone into a parcelable polygon on one floor. Each corner becomes a Coordinate
 * in mm whose z is the floor level. containsPosition first rejects other floors, then applies the
 * even-odd rule to x and y. Only x and y of each point are parcelled, because z is rebuilt from
 * floorLevel when read back.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlavik.model.MapPoint;
import com.norlavik.shared.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * A named polygon on one floor. The points are in mm, their z is the floor level.
 */
public class Zone implements Parcelable {

    public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
        @Override
        public Zone createFromParcel(Parcel in) {
            return new Zone(in);
        }

        @Override
        public Zone[] newArray(int size) {
            return new Zone[size];
        }
    };

    private final String name;
    private final long floorId;
    private final int floorLevel;
    /**
     * The same list is returned by getZonePoints, so callers that change it change the polygon
     * used by containsPosition.
     */
    private final List<Coordinate> zonePoints = new ArrayList<Coordinate>();

    public Zone(com.norlavik.model.Zone zone) {
        this.name = zone.getName();
        this.floorId = zone.getFloor().getId();
        this.floorLevel = zone.getFloor().getLevel();
        for (MapPoint point : zone.getPoints()) {
            zonePoints.add(new Coordinate(point.getX(), point.getY(), floorLevel));
        }
    }

    private Zone(Parcel in) {
        this.name = in.readString();
        this.floorId = in.readLong();
        this.floorLevel = in.readInt();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // z is not in the parcel. It is restored from floorLevel, which was read before the
            // count, so every point keeps z equal to the level.
            zonePoints.add(new Coordinate(in.readInt(), in.readInt(), floorLevel));
        }
    }

    /**
     * Tells whether a position lies inside this zone: on the zone's floor (z is the floor level)
     * and inside the polygon.
     */
    public boolean containsPosition(Coordinate position) {
        if (position.z != floorLevel) {
            return false;
        }
        // even-odd rule: count the polygon edges crossed by a ray from the position to the right
        boolean inside = false;
        // j trails i and starts at the last point, so the pairs include the closing edge from the
        // last corner to the first. With no points the loop never runs and the result is false.
        for (int i = 0, j = zonePoints.size() - 1; i < zonePoints.size(); j = i++) {
            Coordinate a = zonePoints.get(i);
            Coordinate b = zonePoints.get(j);
            // An edge counts only if one end is strictly above position.y and the other is not.
            // This also skips horizontal edges, so b.y - a.y is never zero. The crossing x is
            // computed in double. Example: square (0,0),(10,0),(10,10),(0,10) with position (5,5).
            // The right edge crosses at x 10 and flips inside; the left edge crosses at x 0, which
            // is not right of 5. The result is true.
            if ((a.y > position.y) != (b.y > position.y)
                    && position.x < (double) (b.x - a.x) * (position.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public long getFloorId() {
        return floorId;
    }

    public int getFloorLevel() {
        return floorLevel;
    }

    public String getName() {
        return name;
    }

    public List<Coordinate> getZonePoints() {
        return zonePoints;
    }

    @Override
    public String toString() {
        return "Zone[" + name + " floorLevel:" + floorLevel + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(floorId);
        dest.writeInt(floorLevel);
        dest.writeInt(zonePoints.size());
        for (Coordinate point : zonePoints) {
            dest.writeInt(point.x);
            dest.writeInt(point.y);
        }
    }
}
