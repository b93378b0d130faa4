/*
 * Abstract polyline on one floor. Its points are kept in order in a final list that callers fill
 * directly.
 */
package com.norlavik.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline on one floor.
 */
public abstract class Edge {

	private final List<EdgePoint> edgePoints = new ArrayList<EdgePoint>();
	private Floor floor;

	public List<EdgePoint> getEdgePoints() {
		return edgePoints;
	}

	public Floor getFloor() {
		return floor;
	}

	public void setFloor(Floor floor) {
		this.floor = floor;
	}
}
