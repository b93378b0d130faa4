package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The image of a floor in all its tile resolutions. A resolution with tile size t has
 * t * mmPerPixelBase mm per pixel.
 */
public class FloorMap implements Parcelable {

    public static final Parcelable.Creator<FloorMap> CREATOR = new Parcelable.Creator<FloorMap>() {
        @Override
        public FloorMap createFromParcel(Parcel in) {
            double mmPerPixelBase = in.readDouble();
            return new FloorMap(mmPerPixelBase, in.createTypedArrayList(Tiles.CREATOR));
        }

        @Override
        public FloorMap[] newArray(int size) {
            return new FloorMap[size];
        }
    };

    private final double mmPerPixelBase;
    /**
     * Sorted from the finest (smallest mm per pixel) to the coarsest resolution.
     */
    private final List<Tiles> tiles;

    FloorMap(double mmPerPixelBase, List<Tiles> tiles) {
        this.mmPerPixelBase = mmPerPixelBase;
        this.tiles = new ArrayList<Tiles>(tiles);
        Collections.sort(this.tiles, new Comparator<Tiles>() {
            @Override
            public int compare(Tiles a, Tiles b) {
                return Double.compare(a.getMmPerPixel(), b.getMmPerPixel());
            }
        });
    }

    /**
     * Builds the resolutions of an image of pixWidth x pixHeight px at mmPerPixelBase mm per
     * pixel, with tile sizes doubling from 1 up to maxTileSize.
     */
    FloorMap(double mmPerPixelBase, int pixWidth, int pixHeight, int maxTileSize) {
        this(mmPerPixelBase, toTiles(mmPerPixelBase, pixWidth, pixHeight, maxTileSize));
    }

    private static List<Tiles> toTiles(double mmPerPixelBase, int pixWidth, int pixHeight, int maxTileSize) {
        List<Tiles> tiles = new ArrayList<Tiles>();
        for (int tileSize = 1; tileSize <= maxTileSize; tileSize *= 2) {
            tiles.add(new Tiles(tileSize, tileSize * mmPerPixelBase, (pixWidth + tileSize - 1) / tileSize,
                    (pixHeight + tileSize - 1) / tileSize));
        }
        return tiles;
    }

    /**
     * Returns the coarsest resolution that still shows at most maxMmPerPixel mm per pixel, or the
     * finest resolution if none does.
     */
    public Tiles getFittingResolution(double maxMmPerPixel) {
        if (tiles.isEmpty()) {
            return null;
        }
        Tiles fitting = tiles.get(0);
        for (Tiles t : tiles) {
            if (t.getMmPerPixel() <= maxMmPerPixel) {
                fitting = t;
            }
        }
        return fitting;
    }

    /**
     * @return the tile size of the coarsest resolution
     */
    public int getMaxTileSize() {
        return tiles.isEmpty() ? 0 : tiles.get(tiles.size() - 1).getTileSize();
    }

    public double getMmPerPixelBase() {
        return mmPerPixelBase;
    }

    public List<Tiles> getTiles() {
        return tiles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mmPerPixelBase);
        dest.writeTypedList(tiles);
    }
}
