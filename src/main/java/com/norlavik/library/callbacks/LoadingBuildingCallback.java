package com.norlavik.library.callbacks;

import com.norlavik.library.IndoorsError;
import com.norlavik.library.model.Building;

/**
 * Receives the progress and the result of {@link com.norlavik.library.Indoors#getBuilding}.
 */
public interface LoadingBuildingCallback extends IndoorsError {

    void loadingBuilding(int progress);

    void buildingLoaded(Building building);
}
