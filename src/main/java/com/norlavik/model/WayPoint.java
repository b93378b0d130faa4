/*
 * A node of the routing graph: a floor, a position and a mutable list of outgoing links. Links are
 * appended through addConnection or directly through the returned list. Equality is by identity,
 * since equals is not overridden.
 */
package com.norlavik.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the routing graph; its links lead to the neighbouring waypoints.
 */
public class WayPoint {

	private Floor floor;
	private MapPoint mapPoint;
	private final List<WaypointLink> connections = new ArrayList<WaypointLink>();

	public Floor getFloor() {
		return floor;
	}

	public void setFloor(Floor floor) {
		this.floor = floor;
	}

	public MapPoint getMapPoint() {
		return mapPoint;
	}

	public void setMapPoint(MapPoint mapPoint) {
		this.mapPoint = mapPoint;
	}

	public List<WaypointLink> getConnections() {
		return connections;
	}

	public void addConnection(WaypointLink link) {
		connections.add(link);
	}

	@Override
	public String toString() {
		// The level part is left out when no floor is set.
		return getClass().getSimpleName() + "[" + mapPoint + (floor != null ? " level " + floor.getLevel() : "") + "]";
	}
}
