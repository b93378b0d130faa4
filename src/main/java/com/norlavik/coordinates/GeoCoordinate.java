/*
 * Three-component coordinate holding latitude, longitude and altitude in that order, with E6
 * accessors that scale integer values by 1e-6.
 */
package com.norlavik.coordinates;

public class GeoCoordinate extends CoordinateND {

	private static final long serialVersionUID = -652892848368761913L;

	public GeoCoordinate() {
		super();
	}

	public GeoCoordinate(int latitudeE6, int longitudeE6, double altitude) {
		// For example, latitudeE6 12345678 is stored as 12.345678.
		super(3, latitudeE6 * 1e-6, longitudeE6 * 1e-6, altitude);
	}

	public GeoCoordinate(CoordinateND coordinate) {
		this(coordinate.coordinateData);
	}

	/**
	 * Values past three are dropped. Exactly two are accepted and altitude is padded to 0.0,
	 * because the inherited check only demands nDimensions - 1 entries.
	 */
	public GeoCoordinate(double... initialData) {
		super(3, initialData);
	}

	public double getAltitude() {
		return coordinateData[2];
	}

	public double getLatitude() {
		return coordinateData[0];
	}

	public int getLatitudeE6() {
		// The cast truncates toward zero, so 12.3456789 gives 12345678 and -12.3456789 gives
		// -12345678.
		return (int) (coordinateData[0] * 1e6);
	}

	public double getLongitude() {
		return coordinateData[1];
	}

	public int getLongitudeE6() {
		return (int) (coordinateData[1] * 1e6);
	}

	public void setAltitude(double altitude) {
		coordinateData[2] = altitude;
	}

	public void setLatitude(double latitude) {
		coordinateData[0] = latitude;
	}

	public void setLatitudeE6(int latitudeE6) {
		coordinateData[0] = latitudeE6 * 1e-6;
	}

	public void setLongitude(double longitude) {
		coordinateData[1] = longitude;
	}

	public void setLongitudeE6(int longitudeE6) {
		coordinateData[1] = longitudeE6 * 1e-6;
	}

	@Override
	public String toString() {
		return "GeoCoordinate [latitude, longitude, altitude = (" + getLatitude() + ", " + getLongitude() + ", " + getAltitude() + ")]";
	}

}
