package com.norlavik.calibration;

import com.a.a.f.a.f;
import com.norlavik.model.Calibration;

/**
 * Looks up calibrations for a device pair, either blocking or asynchronously.
 */
public interface CalibrationFetcher {
	public Calibration[] fetchCalibrations(String calibrationDevice, String fromDevice);

	public f<Calibration[]> fetchCalibrationsAsync(String calibrationDevice, String scanningDevice);
}
