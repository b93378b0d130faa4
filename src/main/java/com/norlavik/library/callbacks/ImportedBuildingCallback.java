package com.norlavik.library.callbacks;

import com.norlavik.library.model.Building;

import java.util.ArrayList;

/**
 * Receives the buildings of {@link com.norlavik.library.Indoors#getImportedBuildings}.
 */
public interface ImportedBuildingCallback {

    void setImportedBuildings(ArrayList<Building> buildings);
}
