/*
 * A single signal strength reading. Equality and hash use only the id, so strength never affects
 * equality, and two readings with null ids are equal.
 */
package com.norlavik.model;

/**
 * One strength reading (dBm); equal by id.
 */
public class Measurement {

	private MeasurementId id;
	private int strength;

	public void setId(MeasurementId id) {
		this.id = id;
	}

	public int getStrength() {
		return strength;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Measurement && (id == null ? ((Measurement) o).id == null : id.equals(((Measurement) o).id));
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
