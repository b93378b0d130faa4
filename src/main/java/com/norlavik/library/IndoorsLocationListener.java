package com.norlavik.library;

import com.norlavik.library.model.Building;
import com.norlavik.shared.Coordinate;

/**
 * Receives the location events of the located building. The calls arrive on the main thread.
 */
public interface IndoorsLocationListener extends IndoorsError {

    void buildingLoaded(Building building);

    /**
     * @param floorLevel the level of the floor the user is on
     * @param floorName  the name of that floor
     */
    void changedFloor(int floorLevel, String floorName);

    void leftBuilding(Building building);

    void loadingBuilding(int progress);

    void orientationUpdated(float angle);

    /**
     * @param coordinate x and y in mm, z the floor level; Integer.MAX_VALUE marks an invalid position
     * @param accuracy   in mm
     */
    void positionUpdated(Coordinate coordinate, int accuracy);
}
