package com.norlavik.coordinates;

/**
 * Marker interface for planar coordinates.
 */
public interface PlanarCoordinate extends Coordinate {
}
