/*
 * Holds one device's signal-strength figures for one fingerprint, set field by field while a map's
 * statistics are read, together with a set of measurements. Identity rests only on fingerprint and
 * device: equals and hashCode both ignore amount, mean, variance and measurements, so two
 * statistics with different figures still count as one in a set or map.
 */
package com.norlavik.model;

import java.util.HashSet;
import java.util.Set;

/**
 * The strength statistics of one fingerprint as seen by one device; equal by fingerprint and
 * device.
 */
public class Statistic {

	private Fingerprint fingerprint;
	private Device device;
	private int amount;
	/**
	 * Boxed so getMean can return null until setMean is first called; setMean takes a primitive,
	 * so once set the mean can't go back to null.
	 */
	private Double mean;
	private double variance;
	/**
	 * Final and handed out by getMeasurements, so callers add to this very set.
	 */
	private final Set<Measurement> measurements = new HashSet<Measurement>();

	public void setFingerprint(Fingerprint fingerprint) {
		this.fingerprint = fingerprint;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public Double getMean() {
		return mean;
	}

	public void setMean(double mean) {
		this.mean = mean;
	}

	public void setVariance(double variance) {
		this.variance = variance;
	}

	public Set<Measurement> getMeasurements() {
		return measurements;
	}

	@Override
	public boolean equals(Object o) {
		// Also false for null, since null is no instance of Statistic.
		if (!(o instanceof Statistic)) {
			return false;
		}
		Statistic s = (Statistic) o;
		return (fingerprint == null ? s.fingerprint == null : fingerprint.equals(s.fingerprint))
				&& (device == null ? s.device == null : device.equals(s.device));
	}

	@Override
	public int hashCode() {
		// Mixes the same two fields equals compares, null counting as 0; e.g. fingerprint hash 2
		// and device hash 5 give 2 * 31 + 5 = 67. Changing fingerprint or device while the
		// statistic sits in a hash set moves its hash.
		return (fingerprint == null ? 0 : fingerprint.hashCode()) * 31 + (device == null ? 0 : device.hashCode());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[device=" + device + ", mean=" + mean + ", amount=" + amount + ", variance=" + variance + "]";
	}
}
