package com.norlavik.coordinates;

import java.io.Serializable;

/**
 * A coordinate that stores its components as a double array.
 */
public interface Coordinate extends Serializable {

	/**
	 * CoordinateND returns its internal array here rather than a copy.
	 */
	public double[] getCoordinateData();

}
