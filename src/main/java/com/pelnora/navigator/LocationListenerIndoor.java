/*
 * Callback contract through which an implementer receives one location as a Coordinate and a
 * GeoCoordinate together.
 */
package com.pelnora.navigator;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.shared.Coordinate;

public interface LocationListenerIndoor {

	public abstract void onLocationUpdated(Coordinate coordinate,GeoCoordinate geocoordinate);
}
