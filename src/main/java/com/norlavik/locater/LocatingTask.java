/*
 * Starts and stops real-time locating. startLocating builds the locater options from the loaded
 * map's building metadata and wires a database source as reference data and a scan source as live
 * data into a PollingLocater. Each fired LiveInfo is forwarded to Worker.locator.liveInfoHandler.
 * An orientation listener combines accelerometer and magnetic readings into a compass azimuth,
 * corrected by the map's rotation, and passes it to Worker.locator. stopLocating ends the thread,
 * waits for it and unregisters that listener, while isLocating reports whether the thread is
 * alive.
 */
package com.norlavik.locater;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norlavik.model.Device;
import com.norlavik.service.AuthHelper;
import com.norlavik.service.BuildingLoader;
import com.norlavik.service.LoadedMap;
import com.norlavik.service.Worker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * responsible for coordinating all tasks needed for real time location updates. e.g. wifi scanning,
 * location calculating and locating result filtering
 *
 */
public class LocatingTask {

  private static final Logger logger = LoggerFactory.getLogger(new Object() {
  }
      .getClass().getEnclosingClass());

  /**
   * Volatile so isLocating and setUpdateInterval see the thread created by startLocating; it is
   * not cleared on stop, so liveness rather than null marks a running task.
   */
  private volatile PollingLocater locater = null;
  private float[] geomagneticValues;
  private float[] gravityValues;
  /**
   * Both accuracies start at 0, below SENSOR_STATUS_ACCURACY_MEDIUM, so orientation is reported as
   * Float.MAX_VALUE until both sensors have reported at least medium accuracy.
   */
  private int geomagneticAccuracy;
  private int gravityAccuracy;
  private final SensorManager sensorManager =
      (SensorManager) Worker.getAppContext().getSystemService(Context.SENSOR_SERVICE);
  /**
   * Kept so a later startLocating uses an interval set while no task ran; setUpdateInterval only
   * pushes it into a live thread.
   */
  private int updateInterval = 3000;

  private SensorEventListener orientationListener = new SensorEventListener() {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {

      // Each event updates only its own sensor's values and accuracy; the other sensor's last
      // reading is reused.
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

        gravityValues = event.values;
        gravityAccuracy = event.accuracy;

      } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

        geomagneticValues = event.values;
        geomagneticAccuracy = event.accuracy;
      }

      // if accuracy of either acceleration or magnetic field is not sufficient, don't provide
      // orientation to locater
      if (gravityAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
          && geomagneticAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {

        if (gravityValues != null && geomagneticValues != null) {

          float R[] = new float[16];
          // calculate current rotation including gravity and magnetic field
          boolean success = SensorManager.getRotationMatrix(R, null, gravityValues,
            geomagneticValues);
          // On failure nothing is sent to Worker.locator for this event.
          if (success) {
            float orientation[] = new float[3];
            SensorManager.getOrientation(R, orientation);

            // orientation[0] is the azimuth in radians from -pi to pi; e.g. -pi/2 becomes -90 and
            // then 270.
            float azimuth = (float) Math.toDegrees(orientation[0]);
            // -pi...pi to 0...2pi
            if (azimuth < 0.0f) azimuth += 360.0f;

            // Without a loaded map that has a rotation, no orientation is sent at all.
            if (Worker.locator.getLoadedMap() != null && Worker.locator.getLoadedMap().getMap() != null
                && Worker.locator.getLoadedMap().getMap().getRotation() != null) {
              // Adds the map rotation and wraps: 270 + 120 = 390 becomes 30.
              azimuth = (azimuth + Worker.locator.getLoadedMap().getMap().getRotation()) % 360;

              Worker.locator.setOrientation(azimuth);
            }
          }
        }
      } else {
        // if accuracy is too low, set orientation to infinity
        Worker.locator.setOrientation(Float.MAX_VALUE);
      }
    }
  };

  private final MovementDetector movementDetector = new MovementDetector();

  /**
   * start the locating task. check whether map data is available and starts a thread which listens
   * on received scans. all incoming scans will be checked and filtered against the fingerprint
   * database (FP) of the currently loaded map.
   */
  public void startLocating() {

    // Without a loaded map nothing starts; a second call while the thread is alive does nothing.
    if (Worker.locator.getLoadedMap() == null) return;
    if (this.isLocating()) {
      logger.debug("locating task already running");
      return;
    }

    BaseLocater.LocaterOptions options = new BaseLocater.LocaterOptions();
    // The Kalman filter runs first and the movement detector smooths its output, because
    // applyFilters follows list order.
    options.positionFilters.add(new KalmanFilter());
    options.positionFilters.add(movementDetector);
    options.decisionRule = new MedianFilter();
    options.timeout = 6000;
    LoadedMap loadedMap = Worker.locator.getLoadedMap();
    String ignoredFloorsJson = BuildingLoader.getMetadata(loadedMap.getBuilding(), "ignorefloorlvl");
    if (ignoredFloorsJson != null) {
      try {
        JSONArray jArray = new JSONArray(ignoredFloorsJson);
        // A parse failure partway through keeps the floors already added and only logs a warning.
        for (int i = 0; i < jArray.length(); i++) {
          options.ignoredFloors.add(jArray.getInt(i));
        }
        logger.debug("ignoring floors " + options.ignoredFloors);
      } catch (Exception e) {
        logger.warn("invalid format parsing building metadata");
      }
    }
    String mapDevice = BuildingLoader.getMetadata(loadedMap.getBuilding(), "map_device");
    // Missing map_device metadata leaves the map device null.
    Device d = mapDevice != null ? new Device(mapDevice) : null;

    NearestNeighborLocator scoringStrat = new NearestNeighborLocator();
    scoringStrat.getConfig().distanceModel = new PowerDistanceFunction(1.5);
    scoringStrat.getConfig().setLiveDevice(new Device(AuthHelper.getDeviceName()));
    scoringStrat.getConfig().setMapDevice(d);
    options.scoringStrategy = scoringStrat;

    FingerprintSource scanSource = null;
    FingerprintSource dbSource = null;
    try {

      scanSource = new ScanFingerprintSource(6000);
      dbSource = new DbFingerprintSource();
      dbSource.reset();
      // dbSource becomes the locater's referenceData and scanSource its liveData, following the
      // constructor's parameter order.
      locater = new PollingLocater(options, dbSource, scanSource);
      // Replaces PollingLocater's own default pause with updateInterval between cycles.
      locater.setSleepInterval(updateInterval);
      locater.addPropertyChangeListener("liveinfo", new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent pce) {
          LiveInfo info = ((LiveInfo) pce.getNewValue());
          // Runs on the locater thread, not the caller's.
          Worker.locator.liveInfoHandler.handle(info);
        }
      });
      locater.start();
    } catch (RuntimeException e) {
      if (scanSource != null) scanSource.close();
      if (dbSource != null) dbSource.close();
      throw e;
    }

    Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    // start orientation detection
    if (magnetic != null && gravity != null) {
      sensorManager.registerListener(orientationListener, magnetic, SensorManager.SENSOR_DELAY_UI);
      sensorManager.registerListener(orientationListener, gravity, SensorManager.SENSOR_DELAY_UI);
    } else {
      logger.debug("sensors for orienation not supported");
    }

    logger.debug("locating task started");
  }

  public void setUpdateInterval(int intervalInMillis) {

    this.updateInterval = intervalInMillis;

    if (this.isLocating()) locater.setSleepInterval(intervalInMillis);
  }

  /**
   * shutdown the scanner task, unregister all receivers and stop the scanning thread.
   */
  public void stopLocating() {

    if (locater != null) {
      // finished stops the loop at its next check and interrupt ends a pending sleep or data wait;
      // join then waits until the locater's finally block has closed both sources.
      locater.finished = true;
      locater.interrupt();
      try {
        locater.join();
      } catch (InterruptedException e) {
        // Restores the interrupt flag; the sensor listener is still unregistered below.
        Thread.currentThread().interrupt();
      }
      sensorManager.unregisterListener(orientationListener);
      logger.debug("locating task killed");
    }
  }

  public boolean isLocating() {

    return (locater != null && locater.isAlive());
  }
}
