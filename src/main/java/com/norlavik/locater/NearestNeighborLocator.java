/*
 * Scores every reference fingerprint point against the live scan and returns the points'
 * coordinates ordered by score. For each point it walks the live fingerprints, finds the point's
 * fingerprint for the same network, maps the live mean through calibration coefficients and sums
 * the configured distance to the reference mean. A live network the point lacks adds a fixed
 * penalty instead. The score is the square root of the sum over the number of matched networks,
 * and 1E10 for points that matched none.
 */
package com.norlavik.locater;

import com.norlavik.calibration.CalibrationManager;
import com.norlavik.model.Device;
import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Statistic;
import com.norlavik.shared.Coordinate;
import com.norlavik.util.StatisticsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NearestNeighborLocator implements ScoringStrategy {

	private static final long serialVersionUID = 3388628930962795617L;
	
	private final static Logger logger = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());
	
	private volatile Config config = new Config();
	
	public static class Config extends DeviceSettings {
		
		private static final long serialVersionUID    = -6502465961120256769L;
		public volatile PowerDistanceFunction distanceModel = new PowerDistanceFunction();
		/**
		 * Penalty added for each live network a reference point has no fingerprint for; it is not
		 * counted in the divisor.
		 */
		private volatile double               missingValue  = 20;

		public double getMissingValue() {
			return missingValue;
		}
		
		@Override
		public String toString() {
			return (distanceModel != null ? ("distance=" + distanceModel + ", ") : "") + 
				   "missingValue=" + missingValue;
		}
	}

	public Config getConfig() {
		return config;
	}
	
	@Override
	public List<Coordinate> calculateCoordinates(FingerprintSource referenceData, FingerprintSource liveData) {
		
		long wtime = System.nanoTime();
		// Read once, so one distance model serves the whole call even if the Config changes.
		DistanceFunction distanceModel = config.distanceModel;
		int zeroMatches = 0;
		int count = 0;
		List<Coordinate> result = new ArrayList<Coordinate>();
		Device mapDevice = config.getMapDevice();
		for (FingerprintPoint p : referenceData.getFingerprintPoints()) {
			double value = 0;
			int fixes = 0;
			for (Fingerprint liveFingerprint : liveData.getFingerprints()) {
				// A live fingerprint without a statistic for the configured live device neither
				// adds to the sum nor counts as a match.
				Statistic liveStatistic = liveFingerprint.getStatisticByDevice().get(config.getLiveDevice());
				if(liveStatistic == null) {
					logger.debug("liveStatistic is null");
					continue;
				}
				Fingerprint mapFingerprint = p.getFingerprintsByNetwork().get(liveFingerprint.getNetwork());
				if (mapFingerprint != null) {
					if (mapFingerprint.getStatistics().isEmpty()) {
						logger.debug("empty fingerprint found");
					} else {
						Statistic mapStatistic;
						// The configured map device's statistic is preferred, without one a fixed
						// device's, and when the fingerprint has none for that device the first
						// statistic is used.
						if (mapDevice != null) {
							mapStatistic = mapFingerprint.getStatisticByDevice().get(mapDevice);
						} else {
							mapStatistic = mapFingerprint.getStatisticByDevice().get(new Device("pc:tl_wn722n"));
						}
						if(mapStatistic == null) mapStatistic = mapFingerprint.getStatistics().get(0);
						// The live mean is converted with the calibration polynomial for this live
						// and map device pair, with CalibrationManager.fallback passed as the
						// fallback.
						double[] coeff = CalibrationManager.INSTANCE.getCoefficients(liveStatistic.getDevice().getName(), mapStatistic.getDevice().getName(), CalibrationManager.fallback);
						double dbm = StatisticsHelper.evaluatePolynomial(liveStatistic.getMean().doubleValue(), coeff);
						value += distanceModel.distance(dbm, mapStatistic.getMean());
						count ++;
						
						fixes++;
					}
				} else {
					value += config.getMissingValue();
				}
			}
			// Example: matched distances 4 and 12 plus one missing network at penalty 20 give
			// value 36 and fixes 2, so the score is sqrt(18), about 4.24.
			double score = fixes == 0 ? 1E10 : Math.sqrt(value / fixes);
			if (fixes == 0) zeroMatches++; 
			Coordinate newCoordinate = new Coordinate(p.getCoordinate());
			newCoordinate.score = score;
			
			result.add(newCoordinate);
		}
		logger.debug("Calculated, from " + liveData.getFingerprints().size() + "networks, matches:"+ count + " count-fpp-zeromatches: " + zeroMatches + " WLANs took " + (System.nanoTime() - wtime) + " ns.");
		
		// Sorted after every point is scored, using Coordinate.COMPARATOR_BY_SCORE on the score
		// set above.
		Collections.sort(result, Coordinate.COMPARATOR_BY_SCORE);
		return result;
	}

	@Override
	public DeviceSettings getDeviceSettings() {
	  return getConfig();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + (config != null ? config : "") + "]";
	}

}
