/*
 * Runs a locating loop on its own thread: each cycle the subclass's locate() paces the loop and
 * live fingerprints are loaded. When an update has been requested, the loop first waits for
 * reference data, reseeds the position filters and reloads the reference source. If live and
 * reference data share a network, the scoring strategy produces scored coordinates and the
 * decision rule picks one. The position filters then smooth it, and a LiveInfo with candidates and
 * a radius is fired to "liveinfo" listeners. Both sources are closed whenever the loop ends, and
 * interruption or setting finished stops it.
 */
package com.norlavik.locater;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.norlavik.localization.CoordinateFilter;
import com.norlavik.math.VectorMath;
import com.norlavik.model.Device;
import com.norlavik.model.Network;
import com.norlavik.service.rest.batch.BatchCalibrator;
import com.norlavik.shared.Coordinate;
import com.norlavik.scan.WifiService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for the threads responsible for regularly triggering an update and
 * scoring all assessed coordinates.
 */
public abstract class BaseLocater extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(BaseLocater.class);

	/**
	 * Checked at the top of each cycle; it does not wake a sleeping locate(), which is why
	 * stopping also interrupts the thread.
	 */
	public volatile boolean finished = false;
	/**
	 * Starts true so the first cycle waits for reference data and seeds the filters before any
	 * filter() call; setting it true later forces the same reload on the next cycle.
	 */
	private AtomicBoolean updateRequested = new AtomicBoolean(true);
	protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	public final VectorMath distance = new VectorMath();
	protected final LocaterOptions options;
	/** The reference fingerprints: LocatingTask passes the map's database source here. */
	public final FingerprintSource referenceData;
	/** The live scans, loaded every cycle: LocatingTask passes the scan source here. */
	public final FingerprintSource liveData;

	public BaseLocater(LocaterOptions options, FingerprintSource referenceData, FingerprintSource liveData) {
		super("Locater");
		this.options = options;
		this.referenceData = referenceData;
		this.liveData = liveData;
	}

	// second-largest distance from the point to the candidates, but at least 2000
	private int estimateRadius(Coordinate point, List<Coordinate> neighbors) {
		double[] from = new double[] { point.x, point.y, 0 };
		double[] distances = new double[neighbors.size()];
		int i = 0;
		for (Coordinate to : neighbors) {
			double[] toPoint = new double[] { to.x, to.y, 0 };
			distances[i++] = Math.sqrt(distance.squaredDistance(from, toPoint));
		}
		Arrays.sort(distances);
		// After the ascending sort, index size-2 is the second-largest; e.g. distances 500, 1200,
		// 3100 give 1200, raised to 2000, while a single neighbour skips the index and returns
		// 2000.
		return neighbors.size() - 2 >= 0 ? Math.max(2000, (int) (distances[neighbors.size() - 2])) : 2000;
	}

	protected Coordinate applyFilters(Coordinate point) {
		for (PositionFilter filter : options.positionFilters) {
			point = filter.filter(point);
		}
		return point;
	}

	public AtomicBoolean getUpdateRequested() {
		return updateRequested;
	}

	public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	protected void resetFilters() {
		for (PositionFilter filter : options.positionFilters) {
			// Each filter is reseeded at (10000, 10000, floor 0), so smoothing after a reload
			// starts from that point rather than from the last result.
			filter.start(new Coordinate(10000, 10000, 0));
		}
	}

	/**
	 * Polls every 500 ms until referenceData.reset() succeeds. If the interrupt flag is set between
	 * sleeps, it returns normally without throwing.
	 */
	protected void waitForData() throws InterruptedException {
		// reset() is retried until it returns true; the interrupt check ends the loop without
		// sleeping again, and run() then sees the still-set flag at its next isInterrupted check.
		while (!referenceData.reset() && !currentThread().isInterrupted()) {
			Thread.sleep(500);
		}
	}

	protected abstract void locate() throws InterruptedException;

	@Override
	public void run() {
		logger.info("Started Locater");
		Thread.currentThread().setPriority(MAX_PRIORITY);
		if (options.scoringStrategy == null) throw new IllegalStateException(
				"scoring strategy must be set");
		ScoringStrategy.DeviceSettings devices =
				options.scoringStrategy.getDeviceSettings();
		// With no live device configured, the first device name from the WiFi producers is used,
		// or a Device built from null when there are none.
		if (devices.getLiveDevice() == null) {
			Set<String> macList = WifiService.INSTANCE.getProducers().getDeviceNames();
			devices.setLiveDevice(new Device(Iterables.getFirst(macList, null)));
		}

		if (options.decisionRule == null) throw new IllegalStateException("decision rules must be set");
		logger.info("Using LocaterOptions={}", options);
		LiveInfo oldInfo = null;
		try {
			while (!finished) {
				try {
					locate();
				} catch (InterruptedException e) {
					finished = true;
					return;
				}
				if (!liveData.load()) {
					logger.info("Unable to update live fingerprints data - finishing.");
					return;
				}
				// getAndSet clears the request atomically, so a request made while this block runs
				// is kept for the next cycle rather than lost.
				if (getUpdateRequested().getAndSet(false)) {
					try {
						waitForData();
					} catch (InterruptedException e) {
						return;
					}
					resetFilters();
					referenceData.load();
				}
				liveData.scaleStatistics(1);
				if (Thread.currentThread().isInterrupted()) {
					finished = true;
					return;
				}
				boolean sharesNetwork = false;
				// Scoring only happens when at least one live network also appears in the
				// reference data; otherwise the cycle fires nothing and loops.
				for (Network network : liveData.getNetworks()) {
					if (referenceData.getNetworks().contains(network)) {
						sharesNetwork = true;
						break;
					}
				}
				if (sharesNetwork) {
					BatchCalibrator.instance.addNetworks(liveData
						.removeNetworks(referenceData.getNetworks()));
					List<Coordinate> filtered = options.scoringStrategy.calculateCoordinates(referenceData, liveData);
					logger.debug("Calculated {} coordinates", filtered.size());
					// With one or zero coordinates no decision is made and no event fires.
					if (filtered.size() > 1) {
						Map<Coordinate, Double> scores = new HashMap<Coordinate, Double>(
							referenceData.getFingerprintPoints().size());
						// Keyed by score, so of several points with equal scores only the last one
						// stays in the tree.
						TreeMap<Double, Coordinate> scoreTree = new TreeMap<Double, Coordinate>();
						for (Coordinate point : filtered) {
							scores.put(point, point.score);
							scoreTree.put(point.score, point);
						}
						Coordinate coordinate = options.decisionRule.decide(filtered);
						logger.debug("Decided on point {}", coordinate);
						// A null decision skips this cycle without firing, and oldInfo keeps the
						// previous result.
						if (coordinate == null) {
							logger.debug("Omitting very bad result");
							continue;
						}
						Coordinate filteredCoordinate = applyFilters(coordinate);
						// A point on an ignored floor keeps the unfiltered x and y and takes
						// Integer.MAX_VALUE as its floor.
						if (options.ignoredFloors.contains(filteredCoordinate.z))
							filteredCoordinate = new Coordinate(coordinate.x, coordinate.y, Integer.MAX_VALUE);
						// Takes the first two to five coordinates: 3 results give min(4, 2) + 1 =
						// 3, 10 results give min(4, 9) + 1 = 5; filtered.size() > 1 guarantees at
						// least two for estimateRadius.
						int candidatesLength = Math.min(4, filtered.size() - 1) + 1;
						List<Coordinate> candidates = filtered.subList(0, candidatesLength);
						LiveInfo newInfo = new LiveInfo(filteredCoordinate, coordinate, scores, candidates,
							estimateRadius(filteredCoordinate, candidates), scoreTree);
						// Listeners receive the previous LiveInfo as the old value, null on the
						// first event.
						changeSupport.firePropertyChange("liveinfo", oldInfo, newInfo);
						if (Thread.currentThread().isInterrupted()) {
							finished = true;
							return;
						}
						oldInfo = newInfo;
					}
				}
			}
		} finally {
			// Runs on every exit, including the early returns and any exception.
			referenceData.close();
			liveData.close();
		}
	}

	/**
	 * Holds the strategy, rule, filters and floors that run() reads; run() throws
	 * IllegalStateException if scoringStrategy or decisionRule is null, and positionFilters are
	 * applied in list order, each taking the previous one's output.
	 */
	public static class LocaterOptions implements Settings, Serializable {

		private static final long serialVersionUID = -2212205612977656900L;
		public ScoringStrategy scoringStrategy;
		public DecisionRule decisionRule;
		public int timeout;

		protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
		public List<CoordinateFilter> filters = new ArrayList<CoordinateFilter>();
		public List<PositionFilter> positionFilters = new ArrayList<PositionFilter>();
		public List<Integer> ignoredFloors = Lists.newArrayList();

		@Override
		public String toString() {
			// timeout, positionFilters and ignoredFloors are left out of the text.
			return new StringBuilder().append("LocaterOptions [")
				.append(scoringStrategy != null ? "scoringStrat=" + scoringStrategy + ", " : "")
				.append(filters != null ? "filters=" + filters + ", " : "")
				.append(decisionRule != null ? "decisionRule=" + decisionRule : "").append("]").toString();
		}
	}
}
