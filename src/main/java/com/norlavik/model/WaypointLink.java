package com.norlavik.model;

/**
 * A directed link between two waypoints with its cost in mm.
 */
public class WaypointLink {

	private WayPoint from;
	private WayPoint to;
	private double cost;

	public void setFrom(WayPoint from) {
		this.from = from;
	}

	public WayPoint getTo() {
		return to;
	}

	public void setTo(WayPoint to) {
		this.to = to;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}
}
