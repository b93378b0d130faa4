package com.norlavik.locater;

import com.norlavik.shared.Coordinate;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;

/**
 * One location result. Scores and coordinates come from the caller, and min and max are computed
 * once here.
 */
public final class LiveInfo {

  private final Coordinate                    position;
  private final Coordinate                    positionUnfiltered;
  private final SortedMap<Double, Coordinate> coordinatesByScore;
  private final Collection<Coordinate>        coordinates;
  private final Map<Coordinate, Double>       scoreByCoordinate;
  private final int                           accuracy;
  private final double                        maxScore;
  private final double                        minScore;

  /**
   * 
   * @param position
   *        The best guess for position.
   * @param positionUnfiltered
   *        The best guess for position without filtering.
   * @param scoreByCoordinate
   *        A map of scores by coordinate of all evaluated coordinates.
   * @param coordinatesSorted
   *        All reference coordinates sorted by score.
   * @param accuracy
   *        The accuracy radius: the second-largest distance from position to the candidates, at least 2000.
   * @param coordinatesByScore
   *        Coordinates keyed by their score.
   */
  public LiveInfo(Coordinate position, Coordinate positionUnfiltered, Map<Coordinate, Double> scoreByCoordinate,
      Collection<Coordinate> coordinatesSorted, int accuracy, SortedMap<Double, Coordinate> coordinatesByScore) {
    this.position = position;
    this.positionUnfiltered = positionUnfiltered;
    // Stored as given, without an unmodifiable wrapper.
    this.coordinatesByScore = coordinatesByScore;
    // These are read-only views, so later changes the caller makes to the passed collections still
    // show through. scoreByCoordinate must not be null.
    this.coordinates = Collections.unmodifiableCollection(coordinatesSorted); // enforce immutability
    this.scoreByCoordinate = Collections.unmodifiableMap(scoreByCoordinate);  // enforce immutability
    this.accuracy = accuracy;
    // Starting at 0 means all-negative scores give a maxScore of 0. An empty map gives a maxScore
    // of 0 and a minScore of Double.MAX_VALUE.
    double maxScore = 0;
    double minScore = Double.MAX_VALUE;
    for (double d : scoreByCoordinate.values()) {
      if (d > maxScore) maxScore = d;
      if (d < minScore) minScore = d;	
    }
    this.maxScore = maxScore;
    this.minScore = minScore;
  }

  /**
   * A sequence of coordinates sorted by score.
   */
  public final Collection<Coordinate> getCoordinates() {
    return coordinates;
  }

  /**
   * 
   * @return The best guess for position.
   */
  public final Coordinate getPosition() {
    return position;
  }

  /**
   * 
   * @return The accuracy radius of position.
   */
  public final int getAccuracy() {
    return accuracy;
  }

  @Override
  public final String toString() {
    return "LiveInfo [position=" + position + ", positionUnfiltered=" + positionUnfiltered + ", scoreByCoordinate=" + scoreByCoordinate + "]";
  }

}
