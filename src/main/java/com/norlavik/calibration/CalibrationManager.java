/*
 * Process-wide singleton that resolves the coefficient array for a pair of device names. Same-name
 * pairs get identity, and other lookups try pairCache first, then the CalibrationCache. A miss
 * records the caller's default in pairCache, queues the pair on the BatchCalibrator and, once per
 * instance, starts an asynchronous REST fetch whose first result is folded into pairCache on a
 * later getCoefficients call. setCache, setRestFetcher and setBatchCalibrator must run before a
 * lookup misses. fetchAndCache pulls calibrations synchronously, stores them and refreshes only
 * the pairs already held in pairCache.
 */
package com.norlavik.calibration;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.ListenableFuture;
import com.norlavik.model.Calibration;
import com.norlavik.service.rest.batch.BatchCalibrator;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CalibrationManager {
	INSTANCE;

	private static Logger log = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());

	public static final double[] identity = { 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
	public static final double[] fallback = { 6.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };

	private volatile CalibrationCache cache;
	private volatile CalibrationFetcher restFetcher;
	private volatile BatchCalibrator batchCalibrator;
	private volatile ListenableFuture<Calibration[]> pendingFetch;
	private boolean fetchStarted;

	/**
	 * Rows are calibration-device names and columns are scanning-device names, and every access
	 * holds this table's lock.
	 */
	private final Table<String,String,double[]> pairCache = HashBasedTable.create();
	
	private CalibrationManager() {
	}

	public final void setCache(CalibrationCache cache) {
		this.cache = cache;
	}

	public final void setRestFetcher(CalibrationFetcher restFetcher) {
		this.restFetcher = restFetcher;
	}

	public final void setBatchCalibrator(BatchCalibrator batchCalibrator) {
		this.batchCalibrator = batchCalibrator;
	}

	public final double[] getCoefficients(String calibrationDevice, String scanningDevice, double[] defaultCoeffs) {
		Preconditions.checkNotNull(calibrationDevice);
		Preconditions.checkNotNull(scanningDevice);
		if (defaultCoeffs == null) {
			defaultCoeffs = fallback;
		}

		double[] coeffs = findCoefficients(calibrationDevice, scanningDevice);

		// coeffs was read before a finished fetch is applied, so its result shows only from the
		// next call, and only its first entry is used, stored under its own device pair.
		ListenableFuture<Calibration[]> fetch = pendingFetch;
		if (fetch != null && fetch.isDone()) {
			try {
				Calibration[] multiHopCalibration = fetch.get();
				if (multiHopCalibration.length > 0) {
					synchronized(pairCache) {
						pairCache.put(multiHopCalibration[0].getFromDevice().getName(), multiHopCalibration[0].getDevice().getName(), multiHopCalibration[0].getRawCalibration());
					}
				}
			} catch (InterruptedException e) {
				log.warn("fetching multi hop calibration failed", e);
			} catch (ExecutionException e) {
				log.warn("fetching multi hop calibration failed", e);
			}
			pendingFetch = null;
		}

		// Storing the default here makes later calls for this pair hit pairCache. The warning and
		// the batch add therefore happen once per pair, until a fetched calibration replaces the
		// entry.
		if (coeffs == null) {
			log.warn("Using fallback because device is not calibrated.");
			synchronized(pairCache) {
				pairCache.put(calibrationDevice, scanningDevice, defaultCoeffs);
			}
			
			batchCalibrator.add(calibrationDevice, scanningDevice, defaultCoeffs);
			// fetchStarted is never reset, so at most one asynchronous fetch starts over the
			// instance's life, for whichever pair misses first.
			if (!fetchStarted) {
				pendingFetch = restFetcher.fetchCalibrationsAsync(calibrationDevice, scanningDevice);
				fetchStarted = true;
			}
		}

		return coeffs != null ? coeffs : defaultCoeffs;
	}

	public final Calibration[] fetchAndCache(final String calibrationDevice, final String scanningDevice) {
		Preconditions.checkNotNull(cache, "diskCache must be set!");
		Preconditions.checkNotNull(restFetcher, "calibrationRestFetcher must be set!");

		Calibration[] calibrations = restFetcher.fetchCalibrations(calibrationDevice, scanningDevice);
		
		// The cache lock is released before pairCache is locked, so this method never holds both
		// locks at once.
		synchronized (cache) {
			cache.saveCalibrations(calibrations);
		}

		synchronized (pairCache) {
			// Only pairs already present are overwritten. Fetched pairs nobody has asked for reach
			// pairCache later, through findCoefficients reading the cache.
			for (final Table.Cell<String, String, double[]> cell : pairCache.cellSet()) {
				for (Calibration calibration : calibrations) {
					if (cell.getColumnKey().equals(calibration.getDevice().getName()) && cell.getRowKey().equals(calibration.getFromDevice().getName())) {
						pairCache.put(calibration.getFromDevice().getName(), calibration.getDevice().getName(), calibration.getRawCalibration());
					}
				}
			}
		}
		
		return calibrations;
	}

	public final double[] findCoefficients(String calibrationDevice, String scanningDevice) {
		Preconditions.checkNotNull(calibrationDevice);
		Preconditions.checkNotNull(scanningDevice);
		double[] coeffs = null;

		if (calibrationDevice.equals(scanningDevice)) {
			coeffs = identity;
		} else {
			// pairCache stays locked while the cache is queried, so the lock order here is
			// pairCache, then cache.
			synchronized (pairCache) {
				coeffs = pairCache.get(calibrationDevice, scanningDevice);

				if (coeffs == null) {
					Calibration[] calibrations = null;

					synchronized (cache) {
						calibrations = cache.findCalibrations(calibrationDevice, scanningDevice);
					}
					// When several calibrations match, only the first is used and remembered. With
					// none, null is returned and nothing is cached, so the next call queries
					// again.
					if (calibrations.length > 0) {
						coeffs = calibrations[0].getRawCalibration();
						pairCache.put(calibrationDevice, scanningDevice, coeffs);
					}
				}
			}
		}
		return coeffs;
	}
}
