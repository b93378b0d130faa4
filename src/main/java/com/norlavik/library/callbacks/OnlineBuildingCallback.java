package com.norlavik.library.callbacks;

import com.norlavik.library.model.Building;

import java.util.ArrayList;

/**
 * Receives the buildings of {@link com.norlavik.library.Indoors#getOnlineBuildings}; on error the
 * list is empty.
 */
public interface OnlineBuildingCallback {

    void setOnlineBuildings(ArrayList<Building> buildings);
}
