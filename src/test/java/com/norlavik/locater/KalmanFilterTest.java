/*
 * Starts a KalmanFilter at (10000, 10000, 0), then feeds it the same reading twenty times and
 * expects x and y within 1 of that reading and z taken over exactly.
 */
package com.norlavik.locater;

import static org.junit.Assert.assertEquals;

import com.norlavik.shared.Coordinate;

import org.junit.Test;

public class KalmanFilterTest {

	@Test
	public void convergesOnAConstantPosition() {
		KalmanFilter filter = new KalmanFilter();
		filter.start(new Coordinate(10000, 10000, 0));
		Coordinate filtered = null;
		for (int i = 0; i < 20; i++) {
			filtered = filter.filter(new Coordinate(5000, 7000, 2));
		}
		assertEquals(5000, filtered.x, 1);
		assertEquals(7000, filtered.y, 1);
		assertEquals(2, filtered.z);
	}
}
