package com.norlavik.shared;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A position in a building: x and y in mm in the floor image's frame (x right, y down), z the
 * floor level. score is a locating distance, lower is better. Equal by x, y and z.
 */
public class Coordinate implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Comparator<Coordinate> COMPARATOR_BY_SCORE = new Comparator<Coordinate>() {
		@Override
		public int compare(Coordinate a, Coordinate b) {
			return Double.compare(a.score, b.score);
		}
	};

	public int x;
	public int y;
	public int z;
	public double score;

	public Coordinate(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Coordinate(Coordinate other) {
		this(other.x, other.y, other.z);
		score = other.score;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Coordinate)) {
			return false;
		}
		Coordinate c = (Coordinate) o;
		return c.x == x && c.y == y && c.z == z;
	}

	@Override
	public int hashCode() {
		return (x * 31 + y) * 31 + z;
	}

	@Override
	public String toString() {
		return "Coordinate[" + x + "," + y + "," + z + (score != 0 ? ", score=" + score : "") + "]";
	}
}
