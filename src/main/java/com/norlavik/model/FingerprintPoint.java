package com.norlavik.model;

import com.norlavik.shared.Coordinate;

import java.util.HashMap;
import java.util.Map;

/**
 * A reference point of the map: its position (z = floor level) and one fingerprint per network.
 */
public class FingerprintPoint {

	private Coordinate coordinate;
	private Cluster cluster;
	private final Map<Network, Fingerprint> fingerprintsByNetwork = new HashMap<Network, Fingerprint>();

	public Coordinate getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public Map<Network, Fingerprint> getFingerprintsByNetwork() {
		return fingerprintsByNetwork;
	}
}
