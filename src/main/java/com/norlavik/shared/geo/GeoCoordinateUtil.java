package com.norlavik.shared.geo;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.coordinates.Vector2D;
import com.norlavik.model.Building;
import com.norlavik.model.Floor;
import com.norlavik.shared.Coordinate;

/**
 * Utility class to calculate GPS coordinates. <br>
 * <br>
 * <br>
 * <br>
 * <b>transform</b> methods Given GPS coordinates and a distance vector.
 * (-180 <= bearing <= 180) <br>
 * Calculates coordinates of a point that is located at that distance
 * relative to the reference coordinates. <br>
 * <br>
 * <b>distance</b> methods Given GPS coordinates of two positions. Calculates
 * the distance between them. <br>
 * <br>
 * <b>retransform</b> methods Given GPS coordinates of two positions.
 * Calculates the cartesian difference vector between them, using the first
 * position as the point of origin. <br>
 */
public class GeoCoordinateUtil{

    public static final double METER_TO_MILLIMETER = 1e3;
    public static final double MILLIMETER_TO_METER = 1 / 1e3;

    /**
     * Major earth radius in meter.
     */
    public static final double EARTH_MAJOR_RADIUS = 6378137.0;
    
    /**
     * Minor earth radius in meter.
     */
    public static final double EARTH_MINOR_RADIUS = 6356752.314245179;
    
    /**
     * Flattening of earth Ellipsoid.
     */
    public static final double EARTH_FLATTENING = 0.0033528106647474805;

    /**
     * Eccentricity squared of earth Ellipsoid.
     */
    public static final double EARTH_ECCENTRICITY_SQUARED = 0.0066943799901413165;

    /**
     * Mean radius of earth.
     */
    public static final double EARTH_MEAN_RADIUS = 6367444.65712259;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private GeoCoordinateUtil() {
    }

    /**
     * @param src
     *            source GPS coordinates
     * @param dest
     *            destination GPS coordinates
     * @return distance of two GPS coordinates.
     *         Calculation is based on the law of cosines and is therefore
     *         numerically imprecise for short distances.
     */
    public static double distanceCosine(final GeoCoordinate src, final GeoCoordinate dest) {
	// Inputs are in degrees and Math trigonometry works in radians. The result is the great-circle
	// distance in meters on a sphere of EARTH_MEAN_RADIUS.
	double srcLat = Math.toRadians(src.getLatitude());
	double srcLon = Math.toRadians(src.getLongitude());
	double dstLat = Math.toRadians(dest.getLatitude());
	double dstLon = Math.toRadians(dest.getLongitude());

	// law of cosines
	double angle = Math.acos(Math.sin(srcLat) * Math.sin(dstLat) + Math.cos(srcLat) * Math.cos(dstLat)
		* Math.cos(dstLon - srcLon));

	// Multiplying the central angle in radians by the radius gives the arc length in meters.
	return EARTH_MEAN_RADIUS * angle;
    }

    /**
     * @param src
     *            source GPS coordinates
     * @param dest
     *            destination GPS coordinates
     * @return distance and bearing of two GPS coordinates. Calculation is based
     *         on transformation to a local cartesian grid and is therefore not
     *         iterative. It is only precise for small distances (< 1km)
     */
    public static Vector2D distanceFlat(final GeoCoordinate src,
		    				final GeoCoordinate dest) {
    	// Evaluates curvature at the mid-latitude of both points.
    	return distanceFlat(src, dest, true);
    }
    
    /**
     * @param src
     *            source GPS coordinates
     * @param dest
     *            destination GPS coordinates
     * @return distance and bearing of two GPS coordinates. Calculation is based
     *         on transformation to a local cartesian grid and is therefore not
     *         iterative. It is only precise for small distances (< 1km)
     */
    public static Vector2D distanceFlat(final GeoCoordinate src,
	    final GeoCoordinate dest, final boolean rhoapproximate) {
    	// Result X is the distance in meters. Result Y is the bearing in degrees, clockwise from
    	// north.
    	return toDistanceBearing(retransformFlat(src, dest, rhoapproximate));
    }

    /**
     * @param src
     *            source GPS coordinates
     * @param dest
     *            destination GPS coordinates
     * @return distance of two GPS coordinates. Calculation
     *         is based on the haversine formula and is therefore numerically
     *         precise also for short distances.
     */
    public static double distanceHaversine(final GeoCoordinate src,
	    			final GeoCoordinate dest) {
    	double srcLat = Math.toRadians(src.getLatitude());
    	double srcLon = Math.toRadians(src.getLongitude());
    	double dstLat = Math.toRadians(dest.getLatitude());
    	double dstLon = Math.toRadians(dest.getLongitude());

		// haversine formula
		double dlat = (dstLat - srcLat) * 0.5;
		double dlon = (dstLon - srcLon) * 0.5;
		double sindlat = Math.sin(dlat);
		double sindlon = Math.sin(dlon);
		double cossrclat = Math.cos(srcLat);
		double cosdstlat = Math.cos(dstLat);
		
		// a is the haversine of the central angle. For valid latitudes it stays within [0, 1], so
		// both square roots below are real.
		double a = cossrclat * cosdstlat * sindlon * sindlon + sindlat * sindlat;
		
		// atan2 of sqrt(a) and sqrt(1 - a) stays well conditioned for tiny angles, where acos of a
		// value near 1 loses precision.
		double angle = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		
		return EARTH_MEAN_RADIUS * angle;
    }

    /**
     * @param lat
     *            latitude in radians
     * @return a vector with the radius of curvature used for longitude [0] and
     *         the radius of curvature used for latitude [1] at the given latitude.
     */
    public static Vector2D getRadiiOfCurvature(final double lat) {
    	// tmp = 1 - e² * sin²(lat). Index 0 is a / sqrt(tmp), which is multiplied by cos(lat) for
    	// longitude. Index 1 is a(1 - e²) / tmp^1.5, used for latitude. Example at lat 0: tmp = 1,
    	// [0] = 6378137 m and [1] ≈ 6335439 m.
    	double sinlat = Math.sin(lat);
    	double tmp = 1 - EARTH_ECCENTRICITY_SQUARED * sinlat * sinlat;
    	double lonRho = EARTH_MAJOR_RADIUS / Math.sqrt(tmp);
    	double latRho = lonRho * (1 - EARTH_ECCENTRICITY_SQUARED) / tmp;
    	double[] curvature = { lonRho, latRho };
    	return new Vector2D(curvature);
    }

    /**
     * @param src
     *            source GPS coordinates
     * @param dest
     *            destination GPS coordinates
     * @return reverse transform of two GPS coordinates. Calculation is based on
     *         transformation to a local cartesian grid and is therefore not
     *         iterative. It is only precise for small distances (< 1km).
     */
    public static Vector2D retransformFlat(final GeoCoordinate src, final GeoCoordinate dest, final boolean rhoapproximate) {
	double srcLat = Math.toRadians(src.getLatitude());
	double srcLon = Math.toRadians(src.getLongitude());
	double dstLat = Math.toRadians(dest.getLatitude());
	double dstLon = Math.toRadians(dest.getLongitude());

	// The differences are taken before srcLat may be replaced, so they always use the real source
	// latitude.
	double dLat = dstLat - srcLat;
	double dLon = dstLon - srcLon;

	// With rhoapproximate, curvature and the cos(lat) shrinking of longitude circles are evaluated
	// at the mid-latitude, which treats src and dest symmetrically. Otherwise the source latitude
	// is used.
	if (rhoapproximate) {
		srcLat = (srcLat + dstLat) / 2;
	}

	// get lat and lon curvature for latitude in between
	
	Vector2D rhoVector = getRadiiOfCurvature(srcLat);

	double[] d = new double[2];
	// East offset: a longitude step spans a circle of radius [0] * cos(lat). Example at lat 0:
	// dLon = 1e-5 rad gives about 63.8 m.
	d[0] = rhoVector.getX() * Math.cos(srcLat) * dLon;
	// North offset: the latitude step times the meridian radius.
	d[1] = rhoVector.getY() * dLat; // Y

	return new Vector2D(d);
    }

    /**
	 * @param vec
	 *            vector to be rotated
	 * @param angle
	 *            rotation angle in rad
	 * @return rotated vector
	 */
    public static Vector2D rotate(Vector2D vec, double angle) {
    	// Rotates counter-clockwise by angle radians and returns a new vector. Example: (1, 0)
    	// rotated by π/2 gives (0, 1), up to rounding.
    	Vector2D newVec = new Vector2D();
    	double cos = Math.cos(angle);
    	double sin = Math.sin(angle);

    	newVec.setX(vec.getX() * cos - vec.getY() * sin);
    	newVec.setY(vec.getX() * sin + vec.getY() * cos);
    	return newVec;
    }

    /**
	 * Convert geolocation coordinates to indoorsPosition coordinates.
	 * 
	 * @param geoLocation
	 *            geolocation coordinates
	 * @param building
	 *            building the scenario belongs to
	 */
    public static Coordinate toBuildingCoordinate(final GeoCoordinate geoLocation, 
    		final Building building) {
    	int x, y, z;
    	
    	GeoCoordinate origin = new GeoCoordinate(
    			building.getLatOrigin(), building.getLonOrigin(), 0);
    	
    	// Altitude carries the floor level, truncated by the int cast; floors are keyed by level.
    	int floorNumber = (int)geoLocation.getAltitude();

    	Floor floor = building.getFloors().get(floorNumber);
    	
    	// Rotating by rotation - 90 degrees undoes the 90 - rotation used in toGeoCoordinate,
    	// aligning east/north with the building grid.
    	Vector2D gridpoint = rotate(
    			retransformFlat(origin, geoLocation, false),
    			Math.toRadians(building.getRotation() - 90));
    	
    	
    	// Meters to millimeters, truncated toward zero, then shifted by the floor's left origin.
    	x = (int) (gridpoint.getX() * METER_TO_MILLIMETER) - floor.getMmLeftOrigin();
    	y = ((int) (gridpoint.getY() * METER_TO_MILLIMETER) + floor.getMmTopOrigin());
    	y = -y;
    	// z is the floor level, the key the floor was looked up by.
    	z = floor.getLevel();
    	
    	return new Coordinate(x,y,z);
    }


    /**
     * @param polar
     *            polar coordinate vector (angle in rad)
     * @return a cartesian coordinates vector (cartesian plane, right winded
     *         angle origin: positive x-axis)
     */
    public static Vector2D toCartesianCoordinate(final Vector2D polar) {
    	Vector2D vector = new Vector2D();
    	// X is the radius. Y is the angle in radians, counter-clockwise from +x.
    	vector.setX(polar.getX() * Math.cos(polar.getY()));
    	vector.setY(polar.getX() * Math.sin(polar.getY()));
    	return vector;
    }

    /**
     * @param vector
     *            a polar vector (bearing in degree, negative angles for left
     *            turns counting from negative y-axis)
     * @return a cartesian vector (cartesian plane, right winded angle origin:
     *         positive x-axis)
     */
    public static Vector2D toDeltaEastNorth(final Vector2D vector) {
    	
    	// setY below acts on this new instance rather than on the argument.
    	Vector2D polar = new Vector2D(vector);
    	
    	// contex of compass: positive y-axis, anti-clockwise angles counting up to 180
    	//                    and then moving on in the negative value range to -180.
    	
    	double angle = 90 - polar.getY(); 	// 90 because of origin, while 0 would be positive x-axis
    	// Converts a compass bearing to a math angle. Bearing 0 maps to 90° (+y, north), and
    	// bearing 90 maps to 0° (+x, east). Example: (10, 90) becomes about (10, 0).
    	polar.setY(Math.toRadians(angle));
    	return toCartesianCoordinate(polar);
    }

    /**
     * @param vec
     *            a vector in cartesian coordinates
     * @return a distance and bearing vector
     */
    public static Vector2D toDistanceBearing(final Vector2D vec) {
	
    	Vector2D polarVec = toPolarCoordinate(vec);
    	
    	// atan2 yields (-180°, 180°], so the bearing falls in [-90, 270) and is not wrapped.
    	// Examples: (0, 5) gives bearing 0, and (-1, -1) gives 225.
    	double bearing = 90 - Math.toDegrees(polarVec.getY());
    	polarVec.setY(bearing);
    	return polarVec;
    }

    /**
	 * Convert indoorsPosition coordinates to geolocation coordinates.
	 * 
	 * @param localCoordinate
	 *            indoorsPosition coordinates
	 * @param building
	 *            building the scenario belongs to
	 */
    public static GeoCoordinate toGeoCoordinate(final Coordinate localCoordinate, 
    		final Building building) {
    	GeoCoordinate origin = new GeoCoordinate(
    			building.getLatOrigin(),
    			building.getLonOrigin(),
    			0);
    	// z is the floor level, the key of the building's floors; the returned altitude is that level.
    	Floor floor = building.getFloors().get(localCoordinate.z);
    	// Floor origin offsets are added in millimeters before converting to meters. The y axis is
    	// negated.
    	double x = (floor.getMmLeftOrigin() + localCoordinate.x) * MILLIMETER_TO_METER;
    	double y = -(floor.getMmTopOrigin() + localCoordinate.y) * MILLIMETER_TO_METER;
    	
    	Vector2D offset = new Vector2D(x,y);
    	
    	// Rotates counter-clockwise by 90 - rotation degrees into east/north meters relative to
    	// the building origin.
    	offset = rotate(offset, Math.toRadians(90 - building.getRotation()));
    	
    	GeoCoordinate result = transformFlat(origin, offset);
    	result.setAltitude(floor.getLevel());
    	return result;
    }

    /**
     * @param vec
     *            cartesian coordinates vector
     * @return a polar coordinates vector (angle in rad, cartesian plane, right
     *         winded angle origin: positive x-axis)
     */
    public static Vector2D toPolarCoordinate(final Vector2D vec) {
    	Vector2D polar = new Vector2D();
    	polar.setX(Math.sqrt(vec.getX() * vec.getX() + vec.getY() * vec.getY()));
    	polar.setY(Math.atan2(vec.getY(), vec.getX()));
    	return polar;
    }

	/**
	 * @param src
	 *            source GPS coordinates
	 * @param dist
	 *            distance and bearing vector
	 * @return destination GPS coordinates
	 */
    public static GeoCoordinate transformCosine(final GeoCoordinate src, final Vector2D dist) 	{
    	double srcLat = Math.toRadians(src.getLatitude());
    	double srcLon = Math.toRadians(src.getLongitude());
    	double distAngle = Math.toRadians(dist.getY());
    	// Angular distance equals meters divided by the mean radius. Example: 1000 m gives about
    	// 1.5705e-4 rad.
    	double distLength = dist.getX() / GeoCoordinateUtil.EARTH_MEAN_RADIUS;
    	
    	double sindist = Math.sin(distAngle);
    	double cosdist = Math.cos(distAngle);
    	double sindistlength = Math.sin(distLength);
    	double cosdistlength = Math.cos(distLength);
    	double sinsrc = Math.sin(srcLat);
    	double cossrc = Math.cos(srcLat);
		
		double dstLat = sinsrc * cosdistlength + cossrc * sindistlength * cosdist;
		dstLat = Math.asin(dstLat);
		
		double dstLon = sindistlength * sindist * cossrc;
		// The atan2 form keeps the longitude change in the correct quadrant. The sum is not
		// wrapped back into [-180, 180].
		dstLon = Math.atan2(dstLon, cosdistlength - Math.sin(dstLat) * sinsrc);
		dstLon += srcLon;
		
		dstLat = Math.toDegrees(dstLat);
		dstLon = Math.toDegrees(dstLon);
		
		return new GeoCoordinate(dstLat, dstLon);
    }

    /**
     * @param src
     *            source GPS coordinates
     * @param dist
     *            east/north offset vector in meter
     * @return destination GPS coordinates
     */
    public static GeoCoordinate transformFlat(final GeoCoordinate src, final Vector2D dist) {

    	double srcLat = Math.toRadians(src.getLatitude());
    	
    	// Curvature is evaluated at the source latitude only.
    	Vector2D rhoVector = getRadiiOfCurvature(srcLat);
    	
    	double[] xy = new double[2];
    	
    	// North meters divided by the meridian radius gives the latitude change in radians.
    	// Example at the equator: 100 m gives about 9.04e-4 degrees.
    	xy[0] = Math.toDegrees(dist.getY() / rhoVector.getY()) + src.getLatitude(); //lat
    	// Near ±90° latitude cos(srcLat) approaches zero, so the longitude change grows without
    	// bound.
    	xy[1] = Math.toDegrees(dist.getX() / (rhoVector.getX() * Math.cos(srcLat))) + src.getLongitude(); //lon
    	
    	// The array order is latitude, then longitude.
    	return new GeoCoordinate(xy);
    }

	/**
     * @param src
     *            source GPS coordinates
     * @param dist
     *            east/north offset vector in meter
     * @return destination GPS coordinates
     */
    public static GeoCoordinate transformSphere(final GeoCoordinate src, final Vector2D dist) 	{
    	// Same as transformFlat, but uses a sphere of mean radius instead of ellipsoid curvature.
    	double srcLat = Math.toRadians(src.getLatitude());
    	
    	double[] xy = new double[2];
    	
    	xy[0] = Math.toDegrees(dist.getY() / EARTH_MEAN_RADIUS) + src.getLatitude(); //lat
    	xy[1] = Math.toDegrees(dist.getX() / (EARTH_MEAN_RADIUS * Math.cos(srcLat))) + src.getLongitude(); //lon

    	return new GeoCoordinate(xy);
	}
}
