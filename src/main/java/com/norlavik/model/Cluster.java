package com.norlavik.model;

/**
 * A group of reference points on one floor.
 */
public class Cluster {

	private Floor floor;

	public void setFloor(Floor floor) {
		this.floor = floor;
	}
}
