/*
 * Turns reference and live fingerprint sources into scored candidate coordinates and exposes the
 * device settings that BaseLocater.run reads, filling in the live device when it is missing.
 * DeviceSettings keeps both devices in volatile fields so values set on one thread are visible to
 * the locater thread.
 */
package com.norlavik.locater;

import com.norlavik.model.Device;
import com.norlavik.shared.Coordinate;

import java.io.Serializable;
import java.util.List;

public interface ScoringStrategy extends Serializable {

	public static class DeviceSettings implements Settings
	{
		private static final long serialVersionUID = -1174631639277578237L;
		
		private volatile Device liveDevice; 
		private volatile Device mapDevice;

		public void setMapDevice(Device mapDevice) {
			this.mapDevice = mapDevice;
		}

		public Device getMapDevice() {
			return mapDevice;
		}

		public void setLiveDevice(Device liveDevice) {
			this.liveDevice = liveDevice;
		}

		public Device getLiveDevice() {
			return liveDevice;
		}

		@Override
		public String toString()
		{
			return getClass().getSimpleName() 
					+ "["
					+ (liveDevice != null ? "liveDevice=" + liveDevice.getName() + ", " : "")
					+ (mapDevice != null ? "mapDevice=" + mapDevice.getName() : "") 
					+ "]";
		}
	}

	public DeviceSettings getDeviceSettings();
	
	/**
	 * BaseLocater.run decides only when more than one coordinate comes back, and takes the first
	 * up to five, in returned order, as candidates.
	 */
	List<Coordinate> calculateCoordinates(FingerprintSource reference, FingerprintSource live);

}
