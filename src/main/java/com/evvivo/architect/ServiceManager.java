/*
 * Keeps the platform services by name, the sensor service it builds and the camera service it is
 * given, and passes activity lifecycle calls to them. Starts and stops go by name, with start
 * outcomes reported to native code. An OrientationEventListener, live between onResume and
 * onPause, turns rotation changes into a camera rotation and a native notification, while sensor
 * rotation matrices go to native code and compass accuracy to registered listeners.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.services.CameraServiceInterface;
import com.evvivo.tools.services.PlatformService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ServiceManager {
	private static final String TAG = ServiceManager.class.getSimpleName();

	private final Activity activity;
	/**
	 * Filled in the constructor under each service's getName; a later service with the same name
	 * replaces the earlier.
	 */
	private final Map<String, PlatformService> serviceName2Services;
	private final SensorService sensorService;
	private final CameraServiceInterface cameraService;
	private final List<ArchitectView.SensorAccuracyChangeListener> sensorAccuracyChangeListeners;
	@SuppressWarnings("deprecation")
	private final OrientationEventListener orientationEventListener;
	/**
	 * Last rotation forwarded; starting at 0 means an initial reading of 0 is not reported.
	 */
	private int absoluteRotation = 0;

	public ServiceManager(Activity activity, CameraServiceInterface svcInterface) {
		this.activity = activity;
		this.serviceName2Services = new HashMap<String, PlatformService>();
		this.sensorAccuracyChangeListeners = new ArrayList<ArchitectView.SensorAccuracyChangeListener>();
		// orientationListener is declared at the bottom, but as an instance field initializer it
		// is set before this constructor body runs.
		this.sensorService = new SensorService(activity, orientationListener);

		serviceName2Services.put(this.sensorService.getName(), this.sensorService);
		this.cameraService = svcInterface;
		serviceName2Services.put(this.cameraService.getName(), this.cameraService);
		// Any orientation event rereads the sensor service's rotation and forwards only a change,
		// e.g. readings 0, 90, 90 notify once.
		orientationEventListener = new OrientationEventListener(this.activity, SensorManager.SENSOR_DELAY_GAME) {
			@Override
			public void onOrientationChanged(int orientation) {
				final int currentRotation = ServiceManager.this.sensorService.getOrientation();
				final boolean rotationChanged = currentRotation != absoluteRotation;
				if (rotationChanged) {
					absoluteRotation = currentRotation;
					orientationListener.onAbsoluteDeviceOrientationChanged(absoluteRotation);
				}
			}
		};
	}

	public SensorService getSensorService() {
		return this.sensorService;
	}

	public CameraServiceInterface getCameraService() {
		return this.cameraService;
	}

	public boolean initService(String serviceName, Object params) {
		final PlatformService svc = this.serviceName2Services.get(serviceName);
		return svc != null ? svc.init(params) : false;
	}

	/**
	 * Only started services receive the lifecycle call; the orientation listener is enabled here
	 * and disabled in onPause.
	 */
	public void onResume() {
		orientationEventListener.enable();
		for (final PlatformService svc : this.serviceName2Services.values()) {
			if (svc.isStarted()) {
				svc.onResume();
			}
		}
	}

	public void onPause() {

		orientationEventListener.disable();
		for (final PlatformService svc : this.serviceName2Services.values()) {
			if (svc.isStarted()) {
				svc.onPause();
			}
		}
	}

	public void onDestroy() {
		for (final PlatformService svc : this.serviceName2Services.values()) {
			svc.destroy();
		}
	}

	/**
	 * Only a registered service not yet running is started and reported; an unknown or running one
	 * leaves native code uninformed.
	 */
	public boolean startService(String serviceName) {
		final PlatformService svc = this.serviceName2Services.get(serviceName);
		if (svc != null) {
			if (!svc.isStarted()) {
				if (svc.start()) {
					platformServiceStarted(serviceName);
				} else {
					platformServiceFailed(serviceName, "could not start service");
				}
			}
		}
		// The outcome is reported to native code; always returns true
		return true;
	}

	/**
	 * Stopping is skipped while the activity is null or finishing, and for unknown or already
	 * stopped services.
	 */
	public void stopService(String serviceName) {
		final PlatformService svc = this.serviceName2Services.get(serviceName);
		if (this.activity != null && !this.activity.isFinishing()) {
			if (svc != null) {
				if (svc.isStarted()) {
					svc.stop();
				}
			}
		}
	}

	public void removeService(String serviceName) {
	}

	/**
	 * Duplicates are kept, so a listener added twice is notified twice; unregister drops one
	 * occurrence.
	 */
	public void registerSensorAccuracyChangeListener(ArchitectView.SensorAccuracyChangeListener listener) {
		this.sensorAccuracyChangeListeners.add(listener);
	}

	public void unregisterSensorAccuracyChangeListener(ArchitectView.SensorAccuracyChangeListener listener) {
		this.sensorAccuracyChangeListeners.remove(listener);
	}

	private static native void platformServiceStarted(String serviceName);

	private static native void platformServiceFailed(String serviceName, String message);

	private static native void orientationChanged(int rotation);

	private native void setOrientationMatrix(float[] matrix);





	private final OrientationListener orientationListener = new OrientationListener() {

		@Override
		public void onRelativeDeviceOrientationChanged(int orientation) {
		}

		@Override
		public void onDeviceAlignmentChanged(float[] rotationMatrix, float targetCoordinateSystem) {
			// Only the matrix reaches native code; targetCoordinateSystem is not used.
			setOrientationMatrix(rotationMatrix);
		}

		@Override
		public void onCompassAccuracyChanged(int compassAccuracy) {
			for(final ArchitectView.SensorAccuracyChangeListener sacl : sensorAccuracyChangeListeners){
				sacl.onCompassAccuracyChanged(compassAccuracy);
			}
		}

		@Override
		public void onAbsoluteDeviceOrientationChanged(int orientation) {
			// Blacklisted devices or a missing camera service skip the camera update, but native
			// code always hears the new rotation.
			if(!ArchitectView.isBlacklistedDevice()){
				if (ServiceManager.this.cameraService != null){
					ServiceManager.this.cameraService.onRotationChanged(orientation);
				}
			}

			orientationChanged(orientation);
		}
	};
}
