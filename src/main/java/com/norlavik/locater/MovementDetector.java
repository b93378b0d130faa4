/*
 * Smooths located coordinates with a running weighted average and restarts the smoothing when the
 * accelerometer shows motion. An accelerometer listener registered in the constructor tracks
 * changes in acceleration magnitude and, above a threshold, queues delayed reset events. start()
 * creates a MovementState whose background thread takes each expired event and resets the update
 * count. start() must run before filter(), which folds each new point into the average and returns
 * it truncated to whole numbers.
 */
package com.norlavik.locater;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementation of the PositionFilter interface. stabilizes the calculated coordinates according
 * to certain movement rules.
 */
public class MovementDetector implements PositionFilter {

  private static final long serialVersionUID = -3172707269256473711L;
  private static final Logger logger = LoggerFactory.getLogger(new Object() {
  }
      .getClass().getEnclosingClass());

  private volatile MovementState state;
  private float lastMagnitude;
  private float previousMagnitude;
  private float filteredAcceleration;

  SensorEventListener accelListener = new SensorEventListener() {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
      // Many sensors return 3 values, one for each axis.
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];

      previousMagnitude = lastMagnitude;
      lastMagnitude = (float) Math.sqrt(x * x + y * y + z * z);

      float delta = lastMagnitude - previousMagnitude;
      // Decaying sum of magnitude changes that keeps 90% of the old value each step; e.g. old 0.5
      // and delta 0.4 give 0.85, which exceeds the 0.8 threshold.
      filteredAcceleration = delta + filteredAcceleration * 0.9f;

      // No events are queued before start() has created a state.
      if (filteredAcceleration > 0.8 && state != null) {
        logger.debug("Queuing ResetEvent because mAccel=" + filteredAcceleration);
        // Two resets per motion reading, one after 1 ms and one after 3600 ms, so smoothing
        // restarts almost at once and again 3.6 s later.
        state.resetQueue.add(new ResetEvent(1, TimeUnit.MILLISECONDS));
        state.resetQueue.add(new ResetEvent(60 * 60, TimeUnit.MILLISECONDS));
      }
    }
  };

  SensorManager sensorManager =
      (SensorManager) Worker.getAppContext().getApplicationContext()
          .getSystemService(Context.SENSOR_SERVICE);
  private Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

  MovementDetector() {

    sensorManager.registerListener(accelListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

    logger.debug("Created Movementdetector");
  }

  @Override
  public void start(Coordinate point) {

    // Each call replaces the state, seeding the average at point and starting a new reset thread.
    state = new MovementState(point);
    state.resetThread.start();

    logger.debug("Initializing Movementdetector");

  }

  @Override
  public Coordinate filter(Coordinate point) {

    state.update(point);
    return state.toCoordinate();
  }

  static class ResetEvent implements Delayed {

    private final long delayMs;
    private final long createdAtMs;

    ResetEvent(long delay, TimeUnit unit) {

      delayMs = unit.toMillis(delay);
      createdAtMs = System.currentTimeMillis();
    }

    public int compareDelay(Delayed delayed) {

      if (!(delayed instanceof ResetEvent)) throw new IllegalArgumentException();

      final ResetEvent other = (ResetEvent) delayed;

      return Long.signum(getExpiryTime() - other.getExpiryTime());
    }

    public long getExpiryTime() {

      return createdAtMs + delayMs;
    }

    public long getDelayIn(TimeUnit unit) {

      // Reports the configured delay, not the time left.
      return unit.convert(delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed obj) {

      return compareDelay(obj);
    }

    @Override
    public long getDelay(TimeUnit unit) {

      // Time left, zero or negative once expired, which is when DelayQueue.take releases the
      // event.
      return unit.convert((createdAtMs + delayMs) - System.currentTimeMillis(),
          TimeUnit.MILLISECONDS);
    }
  }

  /**
   * handles all incoming position updates and keeps track of the current locating state of the
   * localized object.
   *
   */
  class MovementState {

    DelayQueue<ResetEvent> resetQueue = new DelayQueue<ResetEvent>();
    public Thread resetThread;
    int updateCount;

    double smoothX;
    double smoothY;
    double floor;

    MovementState(Coordinate coord) {

      resetThread = new Thread("MovementDetectorResettingThread") {
        @Override
        public void run() {

          while (!currentThread().isInterrupted()) {
            try {
              // Blocks until an event's delay has run out; interrupting the thread ends the loop.
              ResetEvent item = resetQueue.take();
              logger.debug(
                  "Reseting MovementDetector " + item.getDelayIn(TimeUnit.MILLISECONDS)
                      + " ms after last motion event");
              reset();
            } catch (InterruptedException ie) {
              break;
            }
          }
        }
      };

      //initial values
      smoothX = coord.x;
      smoothY = coord.y;
      floor = coord.z;
      reset();
    }

    /**
     * Synchronized with update, so a reset from the reset thread never lands in the middle of an
     * average.
     */
    private synchronized void reset() {

      this.updateCount = 1;
    }

    synchronized Coordinate toCoordinate() {

      // The casts truncate toward zero.
      return new Coordinate((int) smoothX, (int) smoothY, (int) floor);
    }

    /**
     * Weights the old average by updateCount and the new point by 3: count 1, old 0 and new 100
     * give (0 + 300) / 4 = 75, and a second 100 gives (150 + 300) / 5 = 90, so new points pull
     * less as the count grows until a reset.
     */
    synchronized void update(Coordinate newCoord) {

      //scale previous coord to allow a smoother transition between old and new
      smoothX *= updateCount;
      smoothY *= updateCount;
      smoothX += newCoord.x * 3;
      smoothY += newCoord.y * 3;
      smoothX /= updateCount + 3;
      smoothY /= updateCount + 3;
      floor = newCoord.z;
      this.updateCount++;
    }
  }
}
