/*
 * Turns accelerometer, magnetometer and optional gyroscope readings into orientation events for
 * registered listeners. Sensor callbacks pass their values through DeligatedSEL into a
 * SensorWorker thread, which smooths the accelerometer and magnetometer readings into its own
 * arrays. The worker wakes 30 times a second, builds a rotation matrix, derives a tilt angle and a
 * four-way device rotation relative to the display, and calls the manager's synchronized dispatch
 * methods. Sensors are registered only while the manager is running and has at least one listener;
 * pause and resume switch this, and destroy ends the worker thread.
 */
package com.evvivo.tools.listener;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class OrientationManager implements OrientationRegisterListener, ActivityLifecycle {
	/**
	 * Converts the nanosecond difference between gyroscope event timestamps into seconds.
	 */
	private static final float	NS2S					= 1e-09F;

	private static final String	TAG						= "OrientationManager";
	/**
	 * Static, so the static SensorWorker reads the same flag; the constructor resets it to false,
	 * and while false the gyroscope is not registered and the rotation matrix comes from
	 * accelerometer and magnetometer alone.
	 */
	private static boolean			gyroExist;
	private final Context				ctx;

	/**
	 * Changed only inside synchronized methods, and the dispatch methods iterate it under the same
	 * lock, so the worker never sees it mid-change.
	 */
	private final List<OrientationListener>	listeners;


	/**
	 * Applied to the accelerometer and magnetometer only; the gyroscope is always registered at
	 * the fastest delay.
	 */
	private final int						rate;
	private final SensorEventListener	magSel;
	private final SensorEventListener	accSel;
	private final SensorEventListener	gyroSel;
	/**
	 * Decides whether listener changes touch the SensorManager; pause clears it so that adding or
	 * removing listeners while paused leaves the sensors alone.
	 */
	private boolean							serviceRunning;

	private final Display					display;

	private final DeligatedSEL				deligatedSEL;

	/**
	 * Throws IllegalArgumentException for any rate other than the four delay constants; building
	 * DeligatedSEL starts the worker thread, so its loop runs before any listener exists.
	 */
	public OrientationManager(Context ctx, int rate) {
		this.ctx = ctx;
		this.listeners = new ArrayList<OrientationListener>();
		if(rate == SensorManager.SENSOR_DELAY_FASTEST || rate == SensorManager.SENSOR_DELAY_GAME || rate == SensorManager.SENSOR_DELAY_NORMAL || rate == SensorManager.SENSOR_DELAY_UI) {
			this.rate = rate;
		} else {
			throw new IllegalArgumentException("Given delay has to be one of the SensorManager.SENSOR_DELAY_ constants.");
		}
		// Queried on every worker tick, so orientation results follow the current screen rotation.
		this.display = ((WindowManager) this.ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		gyroExist = false;
		this.deligatedSEL = new DeligatedSEL();
		this.magSel = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				deligatedSEL.updateMag(event.values);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				// Only magnetometer accuracy is forwarded; it is dispatched on the sensor callback
				// thread, not the worker.
				deligatedSEL.updateAccuracy(accuracy);
			}
		};
		this.accSel = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				deligatedSEL.updateAcc(event.values);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		this.gyroSel = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				deligatedSEL.updateGyro(event.values, event.timestamp);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
		};
		// True from the start, so the first registerListener call registers the sensors without a
		// prior resume.
		this.serviceRunning = true;
	}

	/**
	 * Returns one of the Surface.ROTATION_ constants for the default display.
	 */
	public int getOrientation() {
		return this.display.getRotation();
	}

	@Override
	public void initialize(Activity activity) {
	}

	@Override
	public void start(Activity activity) {
	}

	/**
	 * Sensors were unregistered in pause while listeners were kept, so they are registered again
	 * only if someone is still listening.
	 */
	@Override
	public void resume(Activity activity) {
		this.serviceRunning = true;
		if(!this.listeners.isEmpty()) {
			registerAsListener();
		}
	}

	/**
	 * Unregisters all three sensor listeners even if some were never registered; the listener list
	 * is kept for resume.
	 */
	@Override
	public void pause(Activity activity) {
		this.serviceRunning = false;
		SensorManager sm = (SensorManager) this.ctx.getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(this.accSel);
		sm.unregisterListener(this.magSel);
		sm.unregisterListener(this.gyroSel);
	}

	@Override
	public void stop(Activity activity) {
	}

	/**
	 * After this the worker loop ends and no method here starts another, so the manager cannot
	 * deliver events again.
	 */
	@Override
	public void destroy(Activity activity) {
		this.listeners.clear();
		if(this.serviceRunning) {
			this.serviceRunning = false;
			SensorManager sm = (SensorManager) this.ctx.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(this.accSel);
			sm.unregisterListener(this.magSel);
			sm.unregisterListener(this.gyroSel);
		}
		this.deligatedSEL.stopUpdates();
	}

	/**
	 * Sensors are registered only when the first listener arrives during a running state;
	 * duplicates are ignored, and every call sets the resend flag so the next tick re-dispatches
	 * the orientation to all listeners.
	 */
	@Override
	public synchronized void registerListener(OrientationListener listener) {
		if(this.serviceRunning && this.listeners.isEmpty()) {
			registerAsListener();
		}
		if(!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
		this.deligatedSEL.resetEvents();
	}

	/**
	 * Removing a listener that is not present does nothing; removing the last one while running
	 * stops the sensors.
	 */
	@Override
	public synchronized void unregisterListener(OrientationListener listener) {
		if(this.listeners.remove(listener)) {
			if(this.serviceRunning && this.listeners.isEmpty()) {
				SensorManager sm = (SensorManager) this.ctx.getSystemService(Context.SENSOR_SERVICE);
				sm.unregisterListener(this.accSel);
				sm.unregisterListener(this.magSel);
				sm.unregisterListener(this.gyroSel);
			}
		}
	}

	/**
	 * The gyroscope is added only when gyroExist is set.
	 */
	private synchronized void registerAsListener() {
		SensorManager sm = (SensorManager) this.ctx.getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(this.accSel, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), rate);
		sm.registerListener(this.magSel, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), rate);
		if(gyroExist) {
			sm.registerListener(this.gyroSel, sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	/**
	 * Called from the worker thread each tick; listeners run while the manager's lock is held, so
	 * a slow listener blocks register and unregister calls.
	 */
	public synchronized void dispatchDeviceAlignmentChanged(float[] rotationMatrix, float angle) {
		for(OrientationListener listener : this.listeners) {
			listener.onDeviceAlignmentChanged(rotationMatrix, angle);
		}
	}

	public synchronized void dispatchDeviceOrientationChanged(int deviceRotation) {
		for(OrientationListener listener : this.listeners) {
			listener.onRelativeDeviceOrientationChanged(deviceRotation);
		}
	}

	public synchronized void dispatchCompassAccuracyChanged(int accuracy) {
		for(OrientationListener listener : this.listeners) {
			listener.onCompassAccuracyChanged(accuracy);
		}
	}

	public synchronized void dispatchDeviceAbsOrientationChanged(int absoluteRotation) {
		for(OrientationListener listener : this.listeners) {
			listener.onAbsoluteDeviceOrientationChanged(absoluteRotation);
		}
	}

	/**
	 * Inner class that forwards sensor values to the worker and filters compass accuracy reports
	 * down to changes.
	 */
	private class DeligatedSEL {
		// Roughly three fifths of standard gravity
		private static final float			ACCL_ORIENTATION_BARRIER	= 5.8839903F;
		private final SensorWorker			worker;
		private int									lastCompassAccuracy;

		public DeligatedSEL() {
			// Starts at -1, outside the 0 to 3 accuracy levels, so the first of those levels
			// reported counts as a change.
			this.lastCompassAccuracy = -1;
			this.worker = new SensorWorker("Sensor events processor", OrientationManager.this);

			// Starts the worker during OrientationManager construction.
			this.worker.start();
		}

		private void stopUpdates() {
			this.worker.interrupt();
		}

		public void updateMag(float[] values) {
			this.worker.updateMag(values);
		}

		public void updateAccuracy(int accuracy) {
			// Only reads the resend flag; the worker clears it on its next tick, so until then
			// every accuracy callback re-dispatches even an unchanged value.
			if(accuracy != this.lastCompassAccuracy || this.worker.resendEventsOnNextUpdate.get()) {
				this.lastCompassAccuracy = accuracy;
				dispatchCompassAccuracyChanged(accuracy);
			}
		}

		public void updateAcc(float[] values) {
			this.worker.updateAcc(values);
		}

		public void updateGyro(float[] values, long gTimestamp) {
			this.worker.updateGyro(values, gTimestamp);
		}

		public void resetEvents() {
			this.worker.resetEvents();
		}
	}

	/**
	 * Holds the shared sensor state; every public update and every read of that state is
	 * synchronized on this thread object.
	 */
	private static class SensorWorker extends Thread {
		/**
		 * Shared by all workers; the filter holds only its alpha, while the smoothed values live
		 * in lastACC and lastMAG.
		 */
		private static final DynamicAlphaFilter	filter	= new DynamicAlphaFilter(25);

		/**
		 * Previous gyroscope event time in nanoseconds; updateGyro integrates only while it is
		 * non-zero.
		 */
		private float									timestamp;

		/**
		 * Tilt angle in radians from atan2, so within minus pi to pi.
		 */
		private float									angle;

		/**
		 * 4x4 matrices in the 16-element layout used by android.opengl.Matrix.
		 */
		private final float[]					rotationMatrixFromSensor;
		private final float[]					rotationMatrixFromGyro;
		private final float[]					rotationMatrixFinal;

		/**
		 * Quaternion (x, y, z, w) for one gyroscope step.
		 */
		private final float[]					deltaRotationVector;
		private final float[]					deltaRotationMatrix;

		/**
		 * Accelerometer and magnetometer matrix before the accumulated gyroscope rotation is
		 * applied.
		 */
		private final float[]					previousMatrixFromSensor;
		private final float[]					inclination;

		/**
		 * Last dispatched relative rotation; also the result when no axis passes the gravity
		 * threshold.
		 */
		private int										rotation;
		/**
		 * Smoothed readings written on the sensor thread and read on the worker, both under this
		 * object's lock.
		 */
		private final float[]					lastACC;
		private final float[]					lastMAG;
		private final float[]					rot;
		private final float[]					resVec;
		/**
		 * Fixed direction (0, 0, -1); w of 0 means a matrix multiplication applies only its
		 * rotation part.
		 */
		private final float[]					srcVec;

		private boolean								finished;
		/**
		 * Starts true, so the first tick dispatches the orientation even though it has not
		 * changed.
		 */
		private final AtomicBoolean							resendEventsOnNextUpdate;

		private final OrientationManager	orMan;

		public SensorWorker(String name, OrientationManager orMan) {
			super(name);
			this.orMan = orMan;
			this.rotationMatrixFromSensor = new float[16];
			this.rotationMatrixFromGyro = new float[16];
			this.rotationMatrixFinal = new float[16];
			this.deltaRotationVector = new float[4];
			this.deltaRotationMatrix = new float[16];
			this.previousMatrixFromSensor = new float[16];
			this.inclination = new float[16];
			this.rotation = 0;
			this.lastACC = new float[3];
			this.lastMAG = new float[3];
			this.rot = new float[16];
			this.resVec = new float[4];
			this.srcVec = new float[] { 0.0f, 0.0f, -1.0f, 0.0f };
			this.finished = false;
			this.resendEventsOnNextUpdate = new AtomicBoolean(true);
		}

		/**
		 * Waking the tick sleep makes syncOnNextTick return false and the loop break; finished
		 * stops the loop at its next check otherwise.
		 */
		@Override
		public void interrupt() {
			super.interrupt();
			this.finished = true;
		}

		/**
		 * Picks the axis where gravity exceeds about 5.88 m/s² and maps it through the display
		 * rotation; for example accl[0] = 9.8 with display ROTATION_90 gives ROTATION_0. The x
		 * axis is tested first, so it wins when both pass, and below the threshold the current
		 * rotation is kept, which avoids flicker near 45 degrees.
		 */
		private synchronized int getRelativ4WayRotation(float[] accl, final int displayRotation, final int defaultRotation) {
			int newRotation = defaultRotation;
			if(accl[0] > DeligatedSEL.ACCL_ORIENTATION_BARRIER) {
				switch (displayRotation) {
					case ( Surface.ROTATION_90):
						newRotation = Surface.ROTATION_0;
						break;
					case ( Surface.ROTATION_180):
						newRotation = Surface.ROTATION_270;
						break;
					case ( Surface.ROTATION_270):
						newRotation = Surface.ROTATION_180;
						break;
					default:
						newRotation = Surface.ROTATION_90;
						break;
				}
			} else if(accl[0] < -DeligatedSEL.ACCL_ORIENTATION_BARRIER) {
				switch (displayRotation) {
					case ( Surface.ROTATION_90):
						newRotation = Surface.ROTATION_180;
						break;
					case ( Surface.ROTATION_180):
						newRotation = Surface.ROTATION_90;
						break;
					case ( Surface.ROTATION_270):
						newRotation = Surface.ROTATION_0;
						break;
					default:
						newRotation = Surface.ROTATION_270;
						break;
				}
			} else if(accl[1] > DeligatedSEL.ACCL_ORIENTATION_BARRIER) {
				switch (displayRotation) {
					case ( Surface.ROTATION_90):
						newRotation = Surface.ROTATION_270;
						break;
					case ( Surface.ROTATION_180):
						newRotation = Surface.ROTATION_180;
						break;
					case ( Surface.ROTATION_270):
						newRotation = Surface.ROTATION_90;
						break;
					default:
						newRotation = Surface.ROTATION_0;
						break;
				}
			} else if(accl[1] < -DeligatedSEL.ACCL_ORIENTATION_BARRIER) {
				switch (displayRotation) {
					case ( Surface.ROTATION_90):
						newRotation = Surface.ROTATION_90;
						break;
					case ( Surface.ROTATION_180):
						newRotation = Surface.ROTATION_0;
						break;
					case ( Surface.ROTATION_270):
						newRotation = Surface.ROTATION_270;
						break;
					default:
						newRotation = Surface.ROTATION_180;
						break;
				}
			}
			return newRotation;
		}

		@Override
		public void run() {
			while(!this.finished) {
				// Atomically takes and clears the flag, so a resetEvents arriving later in this
				// tick still applies on the next one.
				boolean resendEvents = this.resendEventsOnNextUpdate.getAndSet(false);
				updateRotationMatrix();


				int displayRotation = this.orMan.getOrientation();
				int newRotation = getRelativ4WayRotation(this.lastACC, displayRotation, this.rotation);
				boolean orientationChanged = newRotation != this.rotation;

				// rot is a 90 degree rotation about x, multiplied on the right of the sensor
				// matrix.
				Matrix.setRotateM(this.rot, 0, 90, 1.0f, 0, 0);
				Matrix.multiplyMM(this.rotationMatrixFinal, 0, this.rotationMatrixFromSensor, 0, this.rot, 0);

				Matrix.multiplyMV(this.resVec, 0, this.rotationMatrixFinal, 0, this.srcVec, 0);
				// Switches on the rotation from before this tick, so on the tick where it changes
				// the angle still uses the old axis choice.
				switch (this.rotation) {
					case ( Surface.ROTATION_90):
						this.angle = (float) Math.atan2(-this.resVec[1], -this.resVec[2]);
						break;
					case ( Surface.ROTATION_180):
						this.angle = (float) Math.atan2(-this.resVec[0], -this.resVec[2]);
						break;
					case ( Surface.ROTATION_270):
						this.angle = (float) Math.atan2(this.resVec[1], -this.resVec[2]);
						break;
					default:
						this.angle = (float) Math.atan2(this.resVec[0], -this.resVec[2]);
						break;
				}

				// Sent every tick; listeners receive the worker's own array, which is rewritten on
				// the next tick.
				this.orMan.dispatchDeviceAlignmentChanged(this.rotationMatrixFinal, this.angle);
				// rotation changes only here, so a new orientation is dispatched once, and a
				// resend repeats the current value.
				if(resendEvents || orientationChanged) {
					this.rotation = newRotation;
					this.orMan.dispatchDeviceOrientationChanged(this.rotation);

				}
				// Paces the loop at 30 ticks per second; an interrupted sleep ends it.
				if(!GlobalTicker.INSTANCE.syncOnNextTick()) {
					break;
				}
			}
		}

		/**
		 * With a gyroscope, the rotation gathered since the last tick is applied on top of the
		 * accelerometer and magnetometer matrix and then reset to identity, so each tick uses only
		 * fresh gyroscope steps.
		 */
		private synchronized void updateRotationMatrix() {
			if(gyroExist) {
				SensorManager.getRotationMatrix(this.previousMatrixFromSensor, this.inclination, this.lastACC, this.lastMAG);
				Matrix.multiplyMM(this.rotationMatrixFromSensor, 0, this.previousMatrixFromSensor, 0, this.rotationMatrixFromGyro, 0);
				Matrix.setIdentityM(this.rotationMatrixFromGyro, 0);
			} else {
				SensorManager.getRotationMatrix(this.rotationMatrixFromSensor, this.inclination, this.lastACC, this.lastMAG);
			}
		}

		public synchronized void updateMag(float[] values) {
			// Writes into lastMAG in place on the sensor callback thread, under the lock the
			// worker holds while it reads it.
			filter.getFiltered(values, this.lastMAG);
		}

		public synchronized void updateAcc(float[] values) {
			filter.getFiltered(values, this.lastACC);
		}

		/**
		 * Turns angular velocity into a quaternion for the interval: theta is the speed times dT
		 * and the axis is normalized by dividing by the speed. For omega (0, 0, 1) rad/s and dT
		 * 0.02 s, theta/2 is 0.01, giving (0, 0, sin 0.01, cos 0.01).
		 */
		public synchronized void updateGyro(float[] values, long gTimestamp) {
			if(this.timestamp != 0) {
				final float dT = (gTimestamp - this.timestamp) * NS2S;
				float axisX = values[0];
				float axisY = values[1];
				float axisZ = values[2];

				float omegaSquared = axisX * axisX + axisY * axisY + axisZ * axisZ;

				// Skips near-zero rotation to avoid dividing by a tiny magnitude; the previous
				// step's quaternion is then reused.
				if(omegaSquared > 1e-15) {
					double omegaMagnitude = Math.sqrt(omegaSquared);

					float thetaOverTwo = (float) (dT * omegaMagnitude / 2.0);

					float sinThetaOverTwo = (float) (Math.sin(thetaOverTwo) / omegaMagnitude);

					this.deltaRotationVector[0] = axisX * sinThetaOverTwo;
					this.deltaRotationVector[1] = axisY * sinThetaOverTwo;
					this.deltaRotationVector[2] = axisZ * sinThetaOverTwo;
					this.deltaRotationVector[3] = (float) Math.cos(thetaOverTwo);
				}
				this.timestamp = gTimestamp;

				SensorManager.getRotationMatrixFromVector(this.deltaRotationMatrix, this.deltaRotationVector);
				// Adds this step to the rotation gathered since the last tick.
				Matrix.multiplyMM(this.rotationMatrixFromGyro, 0, this.rotationMatrixFromGyro, 0, this.deltaRotationMatrix, 0);
			}
		}

		/**
		 * Not synchronized; the AtomicBoolean alone makes the flag visible to the worker.
		 */
		public void resetEvents() {
			this.resendEventsOnNextUpdate.set(true);
		}
	}
}
