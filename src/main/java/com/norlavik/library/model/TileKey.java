/*
 * A value key for one tile image: map file, floor level, tile size, row and column. Equality and
 * hashing cover all five fields, with the file compared null-safely. A key that crosses a Parcel
 * therefore matches the original and can be found in hash maps. The file travels as its path
 * string, and a null file stays null.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Identifies one tile image: map file, floor level, tile size, row and column. Keys are equal by
 * value, because the service answers with its own copy of the requested key.
 */
public class TileKey implements Parcelable {

    public static final Parcelable.Creator<TileKey> CREATOR = new Parcelable.Creator<TileKey>() {
        @Override
        public TileKey createFromParcel(Parcel in) {
            // readString gives back null when null was written. Java evaluates the constructor
            // arguments left to right, so the four ints arrive as floorLevel, tileSize, row, col,
            // the order writeToParcel uses.
            String mapFile = in.readString();
            return new TileKey(mapFile == null ? null : new File(mapFile), in.readInt(), in.readInt(), in.readInt(),
                    in.readInt());
        }

        @Override
        public TileKey[] newArray(int size) {
            return new TileKey[size];
        }
    };

    private final File indoorsMapFile;
    private final int floorLevel;
    private final int tileSize;
    private final int row;
    private final int col;

    /**
     * Row and col are stored as given and are not checked against the tile counts of the
     * resolution.
     */
    public TileKey(Building building, Floor floor, Tiles tiles, int row, int col) {
        this(building.getIndoorsMapFile(), floor.getLevel(), tiles.getTileSize(), row, col);
    }

    private TileKey(File indoorsMapFile, int floorLevel, int tileSize, int row, int col) {
        this.indoorsMapFile = indoorsMapFile;
        this.floorLevel = floorLevel;
        this.tileSize = tileSize;
        this.row = row;
        this.col = col;
    }

    public int getCol() {
        return col;
    }

    public int getFloorLevel() {
        return floorLevel;
    }

    public File getIndoorsMapFile() {
        return indoorsMapFile;
    }

    public int getRow() {
        return row;
    }

    public int getTileSize() {
        return tileSize;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TileKey)) {
            return false;
        }
        TileKey other = (TileKey) o;
        return floorLevel == other.floorLevel && tileSize == other.tileSize && row == other.row && col == other.col
                && (indoorsMapFile == null ? other.indoorsMapFile == null : indoorsMapFile.equals(other.indoorsMapFile));
    }

    @Override
    public int hashCode() {
        // Example: with a null file, level 0, tileSize 1, row 2 and col 3, the hash goes 0, 0, 1,
        // 33, then 33*31+3 = 1026.
        int hash = indoorsMapFile == null ? 0 : indoorsMapFile.hashCode();
        hash = 31 * hash + floorLevel;
        hash = 31 * hash + tileSize;
        hash = 31 * hash + row;
        return 31 * hash + col;
    }

    @Override
    public String toString() {
        return "TileKey[" + indoorsMapFile + " floorLevel:" + floorLevel + " tileSize:" + tileSize + " row:" + row
                + " col:" + col + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the path is sent; File.equals compares paths, so the rebuilt File still satisfies
        // equals on the receiving side.
        dest.writeString(indoorsMapFile == null ? null : indoorsMapFile.getPath());
        dest.writeInt(floorLevel);
        dest.writeInt(tileSize);
        dest.writeInt(row);
        dest.writeInt(col);
    }
}
