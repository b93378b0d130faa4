package com.norlavik.calibration;

import com.norlavik.model.Calibration;

/**
 * Persistent store of device-pair calibrations.
 */
public interface CalibrationCache {
	public void saveCalibrations(Calibration[] calibrations);

	/**
	 * Never null. calibrationDevice is matched against an entry's fromDevice and fromDevice
	 * against its device; a null argument matches any device.
	 */
	public Calibration[] findCalibrations(String calibrationDevice, String fromDevice);
}
