package com.norlavik.locater;

import matrix.Matrix2;
import com.norlavik.shared.Coordinate;

/** Returns the filtered coordinate. */
public class KalmanFilter implements PositionFilter {

	private static final long           serialVersionUID = -3191205441050044022L;

	private transient kalman.KalmanFilter kalmanFilter;
	private transient Matrix2           measurement, estimate;
	/**
	 * Integer.MAX_VALUE means no floor seen yet, so the first filter call resets the covariance.
	 */
	private int lastFloor = Integer.MAX_VALUE;

	@Override
	public void start(Coordinate start) {
		try {
			// The state has 4 values (x, y, dx, dy) and the measurement has 2 (x, y). start must
			// run before filter, since the kalmanFilter is null until then.
			kalmanFilter = new kalman.KalmanFilter(4, 2);
			estimate = new Matrix2(4, 1); // posteriori state: x, y, dx, dy
			measurement = new Matrix2(2, 1); // measurement: x, y
			measurement.set(0, 0, start.x);
			measurement.set(1, 0, start.y);
			// Constant-velocity model: each step adds the velocity to the position and keeps the
			// velocity unchanged.
			double[][] tr = new double[][] { //
			{ 1, 0, 1, 0 }, // x + dx
					{ 0, 1, 0, 1 }, // y + dy
					{ 0, 0, 1, 0 }, // dx
					{ 0, 0, 0, 1 } // dy 
					}; 
			kalmanFilter.setTransitionMatrix(new Matrix2(tr));
			// A huge initial error covariance marks the start state as unknown, so the first
			// measurements dominate.
			kalmanFilter.setErrorCovPost(kalmanFilter.getErrorCovPost().identity().times(1E10));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public Coordinate filter(Coordinate coordinate) {
		try {
			// reset the error covariance when the floor changes
			if(lastFloor != coordinate.z)
				kalmanFilter.setErrorCovPost(kalmanFilter.getErrorCovPost().identity().times(1E10));
			lastFloor = coordinate.z;

			// update prediction
			kalmanFilter.predict();
			measurement.set(0, 0, coordinate.x);
			measurement.set(1, 0, coordinate.y);
			estimate = kalmanFilter.correct(measurement);
			// The floor is passed through unfiltered.
			return new Coordinate((int) estimate.get(0, 0), (int) estimate.get(1, 0), coordinate.z);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
