package com.norlavik.model;

import java.util.Arrays;

/**
 * The polynomial (9 coefficients, lowest degree first) that converts strengths measured by device
 * into those of fromDevice. Ordered by the two device names only.
 */
public class Calibration implements Comparable<Calibration> {

	private Device fromDevice;
	private Device device;
	private double[] rawCalibration;

	public Calibration() {
	}

	public Device getFromDevice() {
		return fromDevice;
	}

	public void setFromDevice(Device fromDevice) {
		this.fromDevice = fromDevice;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public double[] getRawCalibration() {
		return rawCalibration;
	}

	public void setRawCalibration(double[] rawCalibration) {
		this.rawCalibration = rawCalibration;
	}

	@Override
	public int compareTo(Calibration other) {
		int c = fromDevice.getName().compareTo(other.fromDevice.getName());
		return c != 0 ? c : device.getName().compareTo(other.device.getName());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + fromDevice + " <- " + device + ": " + Arrays.toString(rawCalibration) + "]";
	}
}
