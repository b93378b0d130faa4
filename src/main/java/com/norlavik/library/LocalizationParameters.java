package com.norlavik.library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Container class for various settings interfering with the
 * internal behaviour of the library.
 */
public final class LocalizationParameters implements Parcelable {

  /**
   * Preset intervals in milliseconds, for example 400 ms, 3 s, 20 s and 180000 ms = 3 min.
   * UPDATE_REAL_TIME is 1 ms.
   */
  public static final int UPDATE_FAST_UI = 400;
  public static final int UPDATE_NORMAL_UI = 3000;
  public static final int UPDATE_FAST_BACKGROUND = 20000;
  public static final int UPDATE_BACKGROUND = 180000;
  public static final int UPDATE_REAL_TIME = 1;
  /**
   * The named create methods just back the two Parcelable.Creator overrides.
   */
  public static final Creator<LocalizationParameters> CREATOR = new Creator<LocalizationParameters>() {
    public LocalizationParameters create(Parcel in) {
      return new LocalizationParameters(in);
    }

    public LocalizationParameters[] createArray(int size) {
      return new LocalizationParameters[size];
    }

    @Override
    public LocalizationParameters createFromParcel(Parcel in) {
      return create(in);
    }

    @Override
    public LocalizationParameters[] newArray(int size) {
      return createArray(size);
    }
  };
  /**
   * The defaults are a 400 ms calculation interval and a 3000 ms update interval.
   */
  private int positionCalculationInterval = UPDATE_FAST_UI;
  private int positionUpdateInterval = UPDATE_NORMAL_UI;
  /**
   * 30000 ms is 30 s. 1800000 ms is 30 × 60 × 1000, which is 30 minutes.
   */
  private int trackingInterval = 30000;
  private int batchPushInterval = 1800000;

  /**
   * Creates a new instance with default values.
   */
  public LocalizationParameters() {
  }

  /**
   * The fields must be read in exactly the order writeToParcel writes them.
   */
  private LocalizationParameters(Parcel in) {
    this.positionCalculationInterval = in.readInt();
    this.positionUpdateInterval = in.readInt();
    this.trackingInterval = in.readInt();
    this.batchPushInterval = in.readInt();
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so the value is 0.
    return 0;
  }

  /**
   * Get the batch push interval in milliseconds.
   *
   * @return the interval in milliseconds
   */
  public int getBatchPushInterval() {
    return this.batchPushInterval;
  }

  /**
   * Gets the calculation interval in milliseconds.
   * The default value is {@value #UPDATE_FAST_UI}.
   *
   * @return the interval in milliseconds
   */
  public int getPositionCalculationInterval() {
    return positionCalculationInterval;
  }

  /**
   * Gets the position update interval in milliseconds.
   * The default value is {@value #UPDATE_NORMAL_UI}.
   *
   * @return the interval in milliseconds
   */
  public int getPositionUpdateInterval() {
    return positionUpdateInterval;
  }

  /**
   * Gets the tracking interval in milliseconds.
   * The default value is 30000.
   *
   * @return the interval in milliseconds
   */
  public int getTrackingInterval() {
    return trackingInterval;
  }

  /**
   * Sets the batch push interval in milliseconds.
   *
   * @param batchPushInterval default is 30 * 60 * 1000
   * @return this for chaining support
   */
  public LocalizationParameters setBatchPushInterval(int batchPushInterval) {
    // No validation is done, so zero or negative intervals are stored as given. This applies to
    // every setter.
    this.batchPushInterval = batchPushInterval;
    return this;
  }

  /**
   * Sets the calculation interval in milliseconds.
   * The default value is {@value #UPDATE_FAST_UI}.
   *
   * @param positionCalculationInterval in milliseconds
   * @return this for chaining support
   */
  public LocalizationParameters setPositionCalculationInterval(int positionCalculationInterval) {
    this.positionCalculationInterval = positionCalculationInterval;
    return this;
  }

  /**
   * Sets the position update interval in milliseconds.
   * The default value is {@value #UPDATE_NORMAL_UI}.
   *
   * @param positionUpdateInterval in milliseconds
   * @return this for chaining support
   */
  public LocalizationParameters setPositionUpdateInterval(int positionUpdateInterval) {
    this.positionUpdateInterval = positionUpdateInterval;
    return this;
  }

  /**
   * Sets the tracking interval in milliseconds.
   * The default value is 30000.
   *
   * @param trackingInterval in milliseconds
   * @return this for chaining support
   */
  public LocalizationParameters setTrackingInterval(int trackingInterval) {
    this.trackingInterval = trackingInterval;
    return this;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(positionCalculationInterval);
    parcel.writeInt(positionUpdateInterval);
    parcel.writeInt(trackingInterval);
    parcel.writeInt(batchPushInterval);
  }
}
