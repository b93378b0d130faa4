package com.norlavik.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A building as stored in a map's database or listed by the server. Floors are keyed by their
 * level. The origin is the geo position of the building's (0,0) in degrees; the rotation is the
 * compass bearing of the building's x axis in degrees.
 */
public class Building {

	private Long id;
	private String name;
	private double latOrigin;
	private double lonOrigin;
	private double rotation;
	private Map<Integer, Floor> floors = new HashMap<Integer, Floor>();
	private Map<String, String> metadata = new HashMap<String, String>();

	public Building() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatOrigin() {
		return latOrigin;
	}

	public void setLatOrigin(double latOrigin) {
		this.latOrigin = latOrigin;
	}

	public double getLonOrigin() {
		return lonOrigin;
	}

	public void setLonOrigin(double lonOrigin) {
		this.lonOrigin = lonOrigin;
	}

	public double getRotation() {
		return rotation;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public Map<Integer, Floor> getFloors() {
		return floors;
	}

	public void setFloors(Map<Integer, Floor> floors) {
		this.floors = floors;
	}

	/**
	 * Key-value metadata of the map, read through BuildingLoader.getMetadata.
	 */
	public Map<String, String> getMetadata() {
		return metadata;
	}

	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + id + ", name=" + name + "]";
	}
}
