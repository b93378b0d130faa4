package com.norlavik.coordinates;

/**
 * A planar vector; X is component 0, Y is component 1.
 */
public class Vector2D extends Coordinate2D {

	private static final long serialVersionUID = 1L;

	public Vector2D() {
		super();
	}

	public Vector2D(CoordinateND coordinateND) {
		super(coordinateND);
	}

	public Vector2D(double... initialData) {
		super(initialData);
	}

	@Override
	public String toString() {
		return "Vector2D [x=" + getX() + ", y=" + getY() + "]";
	}
}
