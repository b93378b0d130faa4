/*
 * One resolution of a floor image: its tile size, mm per pixel and total pixel size at that
 * resolution. The numbers of 256-px tiles across and down come from a ceiling division. Instances
 * are written to a Parcel positionally as int, double, int, int.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One resolution of a floor image, cut into tiles of 256 x 256 px (edge tiles may be smaller). The
 * tile size is the resolution step: 1 is the full image, 2 half its width and height, and so on.
 */
public class Tiles implements Parcelable {

    public static final int TILE_PIXELS = 256;

    public static final Parcelable.Creator<Tiles> CREATOR = new Parcelable.Creator<Tiles>() {
        @Override
        public Tiles createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads match writeToParcel: tileSize,
            // mmPerPixel, sumPixWidth, sumPixHeight.
            return new Tiles(in.readInt(), in.readDouble(), in.readInt(), in.readInt());
        }

        @Override
        public Tiles[] newArray(int size) {
            return new Tiles[size];
        }
    };

    private final int tileSize;
    private final double mmPerPixel;
    private final int sumPixWidth;
    private final int sumPixHeight;

    Tiles(int tileSize, double mmPerPixel, int sumPixWidth, int sumPixHeight) {
        this.tileSize = tileSize;
        this.mmPerPixel = mmPerPixel;
        this.sumPixWidth = sumPixWidth;
        this.sumPixHeight = sumPixHeight;
    }

    public int getCountHorizontalTiles() {
        // Rounds up so a partial edge tile counts. Example: 600 px gives (600+255)/256 = 3 tiles,
        // the last 88 px wide. 0 px gives 0 tiles.
        return (sumPixWidth + TILE_PIXELS - 1) / TILE_PIXELS;
    }

    public int getCountVerticalTiles() {
        return (sumPixHeight + TILE_PIXELS - 1) / TILE_PIXELS;
    }

    public double getMmPerPixel() {
        return mmPerPixel;
    }

    public int getSumPixHeight() {
        return sumPixHeight;
    }

    public int getSumPixWidth() {
        return sumPixWidth;
    }

    public int getTileSize() {
        return tileSize;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tiles)) {
            return false;
        }
        Tiles other = (Tiles) o;
        return tileSize == other.tileSize && mmPerPixel == other.mmPerPixel && sumPixWidth == other.sumPixWidth
                && sumPixHeight == other.sumPixHeight;
    }

    @Override
    public int hashCode() {
        // mmPerPixel is left out of the hash. Equal objects still hash alike, because equals also
        // requires the three ints to match.
        return 31 * (31 * tileSize + sumPixWidth) + sumPixHeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tileSize);
        dest.writeDouble(mmPerPixel);
        dest.writeInt(sumPixWidth);
        dest.writeInt(sumPixHeight);
    }
}
