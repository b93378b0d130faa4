/*
 * Builds live data from the wifi packets that a WifiService claim reports for the last scanAge ms.
 * load clears everything, turns the packets into networks, fingerprints, devices and statistics
 * with one measurement per packet, then computes each statistic from its measurements.
 * removeNetworks and scaleStatistics then let the caller drop networks and rescale the live
 * statistics. There are no fingerprint points, and close releases the claim.
 */
package com.norlavik.locater;

import com.norlavik.model.Device;
import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Measurement;
import com.norlavik.model.MeasurementId;
import com.norlavik.model.Network;
import com.norlavik.model.Networktype;
import com.norlavik.model.Statistic;
import com.norlavik.scan.Claim;
import com.norlavik.scan.WifiService;
import com.norlavik.wifi.packets.EventProtos;
import com.norlavik.wifi.packets.WifiPacket;
import com.norlavik.util.Canonicalizer;
import com.norlavik.util.StatisticsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Live data built from the wifi packets of the last scanAge ms. It has no fingerprint points.
 */
public class ScanFingerprintSource implements FingerprintSource {

	private final static Logger logger = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());
	
	protected Set<Network>				networks	          = new HashSet<Network>();
	protected ArrayList<Fingerprint>	fingerprints	      = new ArrayList<Fingerprint>();
	protected Set<Device>				devices	              = new HashSet<Device>();
	public ArrayList<Statistic>			statistics	          = new ArrayList<Statistic>();
	protected List<Measurement>			measurements	      = new ArrayList<Measurement>();
	/**
	 * Window in ms, used both when creating the claim and for each fetch.
	 */
	protected final int					scanAge;

	private final Claim scanner;

	public ScanFingerprintSource(int scanAge) {
		this.scanAge = scanAge;
		scanner = WifiService.INSTANCE.createClaim(scanAge, EventProtos.TaskRequest.Priority.PRIORITY_NORMAL);
	}

	/**
	 * The caches are local to one import, so objects merge only within a single scan; when find
	 * returns null the freshly built object is used.
	 */
	private boolean importScan() {
		Canonicalizer<Network>		networkCache = new Canonicalizer<Network>();
		Canonicalizer<Fingerprint>	fpCache = new Canonicalizer<Fingerprint>();
		Canonicalizer<Device>		deviceCache = new Canonicalizer<Device>();
		Canonicalizer<Statistic>	statCache = new Canonicalizer<Statistic>();

		Set<WifiPacket> packets;

		try {
			packets = scanner.fetchRecent(scanAge);
		} catch (IllegalStateException e) {
			logger.debug("Interrupted before processing request", e);
			return false;
		}

		// Each packet is matched by bssid for its network, by network for its fingerprint and by
		// source for its device.
		for (WifiPacket packet : packets) {
			Network network = new Network();
			network.setBssid(packet.bssid);
			network.setNetworktype(Networktype.WLAN);
			Network canonicalNetwork = networkCache.find(network);
			if (canonicalNetwork == null) {
				canonicalNetwork = network;
			}
			Fingerprint fingerprint = new Fingerprint();
			fingerprint.setNetwork(canonicalNetwork);
			Fingerprint canonicalFingerprint = fpCache.find(fingerprint);
			if (canonicalFingerprint != null) {
				fingerprint = canonicalFingerprint;
			}
			Device device = new Device();
			device.setName(packet.source);
			Device canonicalDevice = deviceCache.find(device);
			if (canonicalDevice != null) {
				device = canonicalDevice;
			}
			Statistic statistic = new Statistic();
			statistic.setFingerprint(fingerprint);
			statistic.setDevice(device);
			Statistic canonicalStatistic = statCache.find(statistic);
			// A statistic joins its fingerprint's list and device map only when find returns no
			// earlier equal one, so later packets from the same source and bssid add measurements
			// to that statistic instead.
			if (canonicalStatistic == null) {
				fingerprint.getStatistics().add(statistic);
				fingerprint.getStatisticByDevice().put(device, statistic);
				canonicalStatistic = statistic;
			}
			MeasurementId id = new MeasurementId(new Date(packet.timestamp), canonicalStatistic);
			Measurement measurement = new Measurement();
			measurement.setId(id);
			measurement.setStrength(packet.strength);
			canonicalStatistic.getMeasurements().add(measurement);
		}

		// The shared collections are filled from the caches only after every packet is processed.
		statistics.addAll(statCache);
		devices.addAll(deviceCache);
		fingerprints.addAll(fpCache);
		networks.addAll(networkCache);

		return true;
	}

	@Override
	public Collection<Network> getNetworks() {
		return networks;
	}

	@Override
	public Collection<Network> removeNetworks(Collection<Network> keep) {
		int before = networks.size();
		Set<Network> remove = new HashSet<Network>(networks);
		Set<Fingerprint> emptyFps = new HashSet<Fingerprint>();
		// Example: networks {A, B, C} with keep {B, D} gives remove {A, C}; D has no effect
		// because it was never here.
		remove.removeAll(keep);
		networks.removeAll(remove);
		for (Fingerprint fp : fingerprints) {
			if (remove.contains(fp.getNetwork())) {
				fp.getStatistics().clear();
				emptyFps.add(fp);
			}
		}
		fingerprints.removeAll(emptyFps);
		logger.debug("Removed " + (before - networks.size()) + " unknown networks (+ dependent fps and statistics).");
		return remove;
	}

	@Override
	public void scaleStatistics(double scale) {
		for (Statistic statistic : statistics) {
			StatisticsHelper.computeStatisticsScaled(statistic, scale);
		}
	}

	@Override
	public Collection<Fingerprint> getFingerprints() {
		return fingerprints;
	}

	@Override
	public Collection<FingerprintPoint> getFingerprintPoints() {
		// Live data carries no positions; NearestNeighborLocator reads only getFingerprints from
		// the live source.
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		scanner.close();
	}

	@Override
	public boolean reset() {
		clear();
		return true;
	}

	@Override
	public boolean load() {
		// Clearing first means a failed import leaves the source empty rather than holding the
		// previous scan.
		clear();
		if (!importScan()) {
			return false;
		}
		// Runs only after all measurements are in, since any packet may add to an existing
		// statistic.
		processStatistics();
		return true;
	}

	protected void processStatistics() {
		for (Statistic statistic : statistics) {
			StatisticsHelper.computeStatistics(statistic);
		}
	}

	public void clear() {
		networks.clear();
		fingerprints.clear();
		devices.clear();
		statistics.clear();
		measurements.clear();
	}
}
