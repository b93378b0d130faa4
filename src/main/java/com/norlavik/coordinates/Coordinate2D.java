package com.norlavik.coordinates;

/**
 * X is component 0, Y is component 1.
 */
public class Coordinate2D extends CoordinateND implements PlanarCoordinate {

	private static final long serialVersionUID = -301001884011613852L;

	/**
	 * Creates a 2-dimensional coordinate with no initial coordinate data.
	 */
	public Coordinate2D() {
		// Both components start at 0.0.
		super(2);
	}

	/**
	 * Copy constructor
	 * 
	 * @param coordinateND A coordinate of dimension 2 or higher. If dimension is higher than 2, the first two dimensions are copied.
	 */
	public Coordinate2D(CoordinateND coordinateND) {
		super(2, coordinateND.coordinateData);
	}

	/**
	 * Values beyond two are dropped; the array is copied, not shared.
	 */
	public Coordinate2D(double... initialData) {
		super(2, initialData);
	}

	public double getX() {
		return coordinateData[0];
	}

	public void setX(double x) {
		coordinateData[0] = x;
	}

	public double getY() {
		return coordinateData[1];
	}

	public void setY(double y) {
		coordinateData[1] = y;
	}
	
	@Override
	public String toString() {
		return "Coordinate2D [x=" + getX() + ", y=" + getY() + "]";
	}

}
