package com.norlavik.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named polygon on one floor; the points are in mm in the floor's frame. The description is
 * free text (JSON) shown by the app.
 */
public class Zone {

	private long id;
	private String name;
	private Floor floor;
	private List<MapPoint> points = new ArrayList<MapPoint>();
	private String description;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Floor getFloor() {
		return floor;
	}

	public void setFloor(Floor floor) {
		this.floor = floor;
	}

	public List<MapPoint> getPoints() {
		return points;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + id + ", name=" + name + "]";
	}
}
