/*
 * Holds one network's statistics at one reference point, as a list and by device. Equality uses
 * the network by value and the point by identity.
 */
package com.norlavik.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signal statistics of one network at one reference point (none for live data). Equal by
 * network and point, never by the statistics.
 */
public class Fingerprint {

	private Network network;
	private FingerprintPoint fingerprintPoint;
	private final List<Statistic> statistics = new ArrayList<Statistic>();
	private final Map<Device, Statistic> statisticByDevice = new HashMap<Device, Statistic>();

	public Network getNetwork() {
		return network;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public void setFingerprintPoint(FingerprintPoint fingerprintPoint) {
		this.fingerprintPoint = fingerprintPoint;
	}

	public List<Statistic> getStatistics() {
		return statistics;
	}

	public Map<Device, Statistic> getStatisticByDevice() {
		return statisticByDevice;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Fingerprint)) {
			return false;
		}
		Fingerprint f = (Fingerprint) o;
		// The point is compared with ==, so two points with equal coordinates but separate objects
		// still give unequal fingerprints.
		return (network == null ? f.network == null : network.equals(f.network)) && fingerprintPoint == f.fingerprintPoint;
	}

	@Override
	public int hashCode() {
		// identityHashCode matches the == test on the point. Changing the statistics does not move
		// a fingerprint in a hash set.
		return (network == null ? 0 : network.hashCode()) * 31 + (fingerprintPoint == null ? 0 : System.identityHashCode(fingerprintPoint));
	}
}
