/*
 * Fetches calibrations for a device pair, either blocking or as a ListenableFuture that completes
 * with the same result.
 */
package com.norlavik.calibration;

import com.google.common.util.concurrent.ListenableFuture;
import com.norlavik.model.Calibration;

public interface CalibrationFetcher {
	public Calibration[] fetchCalibrations(String calibrationDevice, String fromDevice);

	public ListenableFuture<Calibration[]> fetchCalibrationsAsync(String calibrationDevice, String scanningDevice);
}
