/*
 * An immutable mm position on a floor, equal when both coordinates match.
 */
package com.norlavik.model;

/**
 * A point on a floor in mm; equal by position.
 */
public class MapPoint {

	private final int x;
	private final int y;

	public MapPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MapPoint)) {
			return false;
		}
		MapPoint p = (MapPoint) o;
		return p.x == x && p.y == y;
	}

	@Override
	public int hashCode() {
		// Example: (2,3) gives 65, as does (0,65); such collisions are allowed and equals tells
		// them apart.
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
