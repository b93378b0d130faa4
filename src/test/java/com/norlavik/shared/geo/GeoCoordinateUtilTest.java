/*
 * Checks the conversion between building millimetre coordinates and latitude/longitude on one
 * fixed building, with its origin at 50 N, 8 E and floor 2 offset by 1000 mm left and -3000 mm
 * top. One test compares a point under 90 degrees of rotation against values computed
 * independently at the origin latitude. The other checks that a point under 30 degrees of rotation
 * survives the round trip.
 */
package com.norlavik.shared.geo;

import static org.junit.Assert.assertEquals;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.model.Building;
import com.norlavik.model.Floor;
import com.norlavik.shared.Coordinate;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class GeoCoordinateUtilTest {

	private static Building building(double rotation) {
		Building building = new Building();
		building.setLatOrigin(50.0);
		building.setLonOrigin(8.0);
		building.setRotation(rotation);
		Floor floor = new Floor();
		floor.setLevel(2);
		floor.setMmLeftOrigin(1000);
		floor.setMmTopOrigin(-3000);
		Map<Integer, Floor> floors = new HashMap<Integer, Floor>();
		floors.put(2, floor);
		building.setFloors(floors);
		return building;
	}

	@Test
	public void buildingCoordinateBecomesLatLon() {
		// rotation 90: x points east, y (down in the image) points south. The point lies 100 m east
		// (1000 + 99000 mm) and 10 m south (-3000 + 13000 mm) of the origin.
		GeoCoordinate geo = GeoCoordinateUtil.toGeoCoordinate(new Coordinate(99000, 13000, 2), building(90));
		// m turns metres north-south into radians of latitude, and n times cos phi turns metres
		// east-west into radians of longitude, both at the origin latitude.
		double phi = Math.toRadians(50.0);
		double w = 1 - 0.0066943799901413165 * Math.sin(phi) * Math.sin(phi);
		double n = 6378137.0 / Math.sqrt(w);
		double m = 6378137.0 * (1 - 0.0066943799901413165) / Math.pow(w, 1.5);
		// South lowers the latitude: 10 m over m is about 9.0e-5 degrees, and 100 m east adds
		// about 0.0014 degrees of longitude.
		assertEquals(50.0 - Math.toDegrees(10 / m), geo.getLatitude(), 1e-9);
		assertEquals(8.0 + Math.toDegrees(100 / (n * Math.cos(phi))), geo.getLongitude(), 1e-9);
		// The altitude carries the floor level unchanged.
		assertEquals(2, geo.getAltitude(), 0);
	}

	@Test
	public void latLonBecomesTheSameBuildingCoordinate() {
		Building building = building(30);
		Coordinate c = new Coordinate(25000, 12000, 2);
		Coordinate back = GeoCoordinateUtil.toBuildingCoordinate(GeoCoordinateUtil.toGeoCoordinate(c, building), building);
		// The 1 mm tolerance allows for rounding in the round trip.
		assertEquals(c.x, back.x, 1);
		assertEquals(c.y, back.y, 1);
		assertEquals(2, back.z);
	}
}
