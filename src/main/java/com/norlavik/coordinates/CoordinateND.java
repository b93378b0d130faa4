package com.norlavik.coordinates;

import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * A coordinate in an N-dimensional space. This does not prohibit the coordinate being geographic.
 */
public class CoordinateND implements Coordinate {

	private static final long serialVersionUID = -5520444229248296327L;

	/**
	 * Its length is the dimension count. The no-arg constructor leaves it null, which toString
	 * tolerates.
	 */
	protected double[] coordinateData;

	protected CoordinateND() {
	}

	/**
	 * Creates an empty coordinate of size nDimensions
	 * 
	 * @param nDimensions
	 */
	public CoordinateND(int nDimensions) {
		Preconditions.checkArgument(nDimensions > 0, "Number of dimensions %s is not > 0", new Object[] { nDimensions });

		coordinateData = new double[nDimensions];
	}

	/**
	 * Creates a coordinate of size nDimensions, taking initialData up to size(nDimensions)
	 * 
	 * @param nDimensions
	 * @param initialData
	 */
	protected CoordinateND(int nDimensions, double... initialData) {
		initFromArray(nDimensions, initialData);
	}

	/**
	 * Copy constructor.
	 * 
	 * @param coordinate
	 */
	public CoordinateND(CoordinateND coordinate) {
		initFromArray(coordinate.getNDimensions(), coordinate.coordinateData);

	}

	/**
	 * Creates a coordinate of size initialData.length
	 * 
	 * @param initialData coordinate data
	 */
	public CoordinateND(double... initialData) {
		initFromArray(initialData.length, initialData);
	}

	/**
	 * Copies another coordinate's data into this one. No constructor used.
	 * 
	 * @param coordinate
	 */
	public void copyCoordinateData(Coordinate coordinate) {
		// Keeps this coordinate's dimension; the source data is cut to it.
		setCoordinateData(coordinate.getCoordinateData());
	}

	/**
	 * Two CoordinateND's are considered equal, if the exact same coordinate components (in the same order) hold.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so a Coordinate2D never equals a CoordinateND with the
		// same values. Arrays.equals counts NaN as equal to NaN and 0.0 as different from -0.0.
		if (getClass() != obj.getClass()) {
			return false;
		}

		CoordinateND other = (CoordinateND) obj;
		if (!Arrays.equals(coordinateData, other.coordinateData)) {
			return false;
		}

		return true;
	}

	public double getComponent(int index) {
		Preconditions.checkElementIndex(index, coordinateData.length, "Trying to get component " + index + " which is out of range [0," + coordinateData.length + "]");
		return coordinateData[index];
	}

	@Override
	public double[] getCoordinateData() {
		// Returns the live array, not a copy; writes through it change this coordinate.
		return coordinateData;
	}

	/**
	 * Returns the number of dimensions of this coordinate
	 * 
	 * @return the number of dimensions of this coordinate
	 */
	public int getNDimensions() {
		return coordinateData.length;
	}

	@Override
	public int hashCode() {
		// Derived only from coordinateData, consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(coordinateData);

		return result;
	}

	protected void initFromArray(int nDimensions, double... initialData) {
		Preconditions.checkArgument(nDimensions > 0, "Number of dimensions %s is not > 0", new Object[] { nDimensions });
		Preconditions.checkPositionIndex(nDimensions - 1, initialData.length, "Source is coordinateData of size " + initialData.length + " -  must have at least "
				+ nDimensions + " entries");

		// Arrays.copyOf drops entries past nDimensions, pads a shorter source with zeros, and
		// detaches from the caller's array.
		coordinateData = Arrays.copyOf(initialData, nDimensions);
	}

	public void setComponent(int index, double value) {
		Preconditions.checkElementIndex(index, coordinateData.length, "Trying to set component " + index + " which is out of range [0," + coordinateData.length + "]");

		coordinateData[index] = value;
	}

	/**
	 * The dimension count stays as constructed; only the values are replaced.
	 */
	public void setCoordinateData(double[] coordinateData) {
		initFromArray(getNDimensions(), coordinateData);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("CoordinateND [");
		if (coordinateData != null) {
			builder.append("coordinateData=");
			builder.append(Arrays.toString(coordinateData));
		}
		builder.append("]");
		return builder.toString();
	}

}
