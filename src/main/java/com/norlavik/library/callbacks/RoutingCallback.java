package com.norlavik.library.callbacks;

import com.norlavik.library.IndoorsError;
import com.norlavik.shared.Coordinate;

import java.util.ArrayList;

/**
 * Receives the route of {@link com.norlavik.library.Indoors#getRouteAToB}.
 */
public interface RoutingCallback extends IndoorsError {

    /**
     * @param route the points from start to end, z is the floor level
     */
    void setRoute(ArrayList<Coordinate> route);
}
