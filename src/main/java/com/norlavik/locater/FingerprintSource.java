/*
 * Common contract for reference and live fingerprint data: load or reset refills it, the getters
 * read it and close releases resources; an implementation may throw UnsupportedOperationException
 * for operations it lacks.
 */
package com.norlavik.locater;

import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Network;

import java.util.Collection;

public interface FingerprintSource {
	public Collection<Network> getNetworks();
	public Collection<Network> removeNetworks(Collection<Network> keep);
	public void scaleStatistics(double factor);
	public Collection<Fingerprint> getFingerprints();
	public Collection<FingerprintPoint> getFingerprintPoints();
	public void close();
	public boolean reset();
	public boolean load();
	
}
