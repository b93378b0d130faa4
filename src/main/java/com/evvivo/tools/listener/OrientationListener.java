package com.evvivo.tools.listener;

/**
 * Receives device orientation from the {@link OrientationManager}. Rotations are
 * Surface.ROTATION_* values, the accuracy is a SensorManager.SENSOR_STATUS_* value.
 */
public interface OrientationListener {

	public abstract void onRelativeDeviceOrientationChanged(int deviceRotation);

	/**
	 * The matrix array is reused for every call, so keep a copy if needed later.
	 */
	public abstract void onDeviceAlignmentChanged(float[] rotationMatrix, float angle);

	public abstract void onCompassAccuracyChanged(int accuracy);

	public abstract void onAbsoluteDeviceOrientationChanged(int absoluteRotation);
}
