/*
 * Turns a model floor into a parcelable snapshot: id, level, the image's mm offset in the building
 * frame, and a FloorMap of tile resolutions built from the floor's base scale, image size and
 * largest tile size. The Parcel constructor and writeToParcel must stay in step, since the fields
 * are written and read positionally with no tags.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A floor of a {@link Building} with its map image.
 */
public class Floor implements Parcelable {

    public static final Parcelable.Creator<Floor> CREATOR = new Parcelable.Creator<Floor>() {
        @Override
        public Floor createFromParcel(Parcel in) {
            return new Floor(in);
        }

        @Override
        public Floor[] newArray(int size) {
            return new Floor[size];
        }
    };

    private final long id;
    private final int level;
    private final int mmLeftOffset;
    private final int mmTopOffset;
    private final FloorMap defaultMap;

    /**
     * The mm offsets come from the model's origin fields, and the FloorMap gets one resolution per
     * doubling tile size up to the model's maximum tile size.
     */
    Floor(com.norlavik.model.Floor floor) {
        this.id = floor.getId();
        this.level = floor.getLevel();
        this.mmLeftOffset = floor.getMmLeftOrigin();
        this.mmTopOffset = floor.getMmTopOrigin();
        this.defaultMap = new FloorMap(floor.getMmPerPixelBase(), floor.getImageWidth(), floor.getImageHeight(),
                floor.getMaxTileSize());
    }

    /**
     * Reads a long, three ints, then the FloorMap's own fields straight from the same parcel,
     * exactly the order writeToParcel writes them.
     */
    private Floor(Parcel in) {
        this.id = in.readLong();
        this.level = in.readInt();
        this.mmLeftOffset = in.readInt();
        this.mmTopOffset = in.readInt();
        this.defaultMap = FloorMap.CREATOR.createFromParcel(in);
    }

    public FloorMap getDefaultMap() {
        return defaultMap;
    }

    public long getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    /**
     * @return x of the image's top-left corner in the building frame, in mm
     */
    public int getMmLeftOffset() {
        return mmLeftOffset;
    }

    /**
     * @return y of the image's top-left corner in the building frame, in mm
     */
    public int getMmTopOffset() {
        return mmTopOffset;
    }

    @Override
    public String toString() {
        return "Floor[id=" + id + ", level=" + level + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(level);
        dest.writeInt(mmLeftOffset);
        dest.writeInt(mmTopOffset);
        // The FloorMap is written inline with no presence marker, matching the reader, which
        // always expects one right after the offsets.
        defaultMap.writeToParcel(dest, flags);
    }
}
