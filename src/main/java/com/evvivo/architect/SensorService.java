/*
 * Platform service that passes orientation updates from an OrientationManager to a given listener
 * only between start and stop: start resumes the manager and registers the listener, stop pauses
 * and unregisters it, and a state flag answers isStarted. Host resume and pause do nothing. The
 * two natives hand location fixes to native code.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.hardware.SensorManager;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.listener.OrientationManager;
import com.evvivo.tools.services.PlatformService;

class SensorService implements PlatformService {
	private State state = State.STOPPED;
	private final OrientationListener orientationListener;
	private final OrientationManager orientationManager;
	private final Activity activity;
	private static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_GAME;

	public SensorService(Activity activity, OrientationListener orientationListener) {
		this.activity = activity;
		// The manager exists from construction on; start and stop only toggle its updates.
		this.orientationManager = new OrientationManager(activity, SENSOR_DELAY);
		this.orientationManager.initialize(activity);
		this.orientationListener = orientationListener;
	}

	@Override
	public boolean init(Object payload) {
		// Nothing to do so far
		return true;
	}

	@Override
	public boolean start() {
		this.state = State.STARTED;
		this.orientationManager.resume(activity);
		this.orientationManager.registerListener(this.orientationListener);
		return true;
	}

	@Override
	public void stop() {
		this.state = State.STOPPED;
		this.orientationManager.pause(this.activity);
		this.orientationManager.unregisterListener(this.orientationListener);
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void destroy() {
		// Leaves state untouched, so isStarted keeps its last value after destroy.
		this.orientationManager.destroy(this.activity);
	}

	@Override
	public boolean isStarted() {
		return this.state.equals(State.STARTED);
	}

	@Override
	public String getName() {
		return "sensors";
	}

	/**
	 * ServiceManager reads this on every orientation event to detect a rotation change.
	 */
	public int getOrientation() {
		return orientationManager.getOrientation();
	}

	public native void setLocation(double latitude, double longitude, double altitude, String source, float accuracy, long timestamp);

    public native void setLocationAltitudeUnknown(double latitude, double longitude, String source, float accuracy, long timestamp);
}
