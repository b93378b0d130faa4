package com.norlavik.library.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.norlavik.model.Floor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloorMapTest {

    /**
     * The surface picks tiles on a building that came through a Parcel from the service: the
     * coarsest resolution that still has at most the wanted mm per pixel, else the finest.
     */
    @Test
    public void fittingResolutionOfParcelledBuilding() {
        Floor floor = new Floor();
        floor.setId(7);
        floor.setLevel(0);
        floor.setMmPerPixelBase(10);
        floor.setImageWidth(1000);
        floor.setImageHeight(600);
        floor.setMaxTileSize(4);
        Map<Integer, Floor> floors = new HashMap<Integer, Floor>();
        floors.put(0, floor);
        com.norlavik.model.Building model = new com.norlavik.model.Building();
        model.setId(1001L);
        model.setFloors(floors);

        Parcel parcel = Parcel.obtain();
        new Building(model, new File("/maps/1001.idp"), null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Building building = Building.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        FloorMap map = building.getFloorByLevel(0).getDefaultMap();
        assertEquals(4, map.getMaxTileSize());
        assertEquals(1, map.getFittingResolution(0.0).getTileSize());
        assertEquals(1, map.getFittingResolution(19.9).getTileSize());
        assertEquals(2, map.getFittingResolution(25).getTileSize());
        assertEquals(2, map.getFittingResolution(2 * map.getMmPerPixelBase()).getTileSize());
        Tiles coarsest = map.getFittingResolution(Double.MAX_VALUE);
        assertEquals(4, coarsest.getTileSize());
        assertEquals(40.0, coarsest.getMmPerPixel(), 0);
        assertEquals(250, coarsest.getSumPixWidth());
        assertEquals(1, coarsest.getCountHorizontalTiles());
        assertEquals(4, map.getFittingResolution(0).getCountHorizontalTiles());
    }
}
