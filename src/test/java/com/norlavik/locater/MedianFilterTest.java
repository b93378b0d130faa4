/*
 * Checks MedianFilter.decide on lists of candidate coordinates: the per-axis median, the narrowing
 * to one floor picked from the leading candidates, and a null result when no candidate lies on
 * that floor.
 */
package com.norlavik.locater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norlavik.shared.Coordinate;

import java.util.Arrays;

import org.junit.Test;

public class MedianFilterTest {

	private final MedianFilter filter = new MedianFilter();

	@Test
	public void takesTheMiddleOfAnOddCountAndAveragesAnEvenOne() {
		// Odd count: x sorts to 100, 200, 300 and y to 10, 20, 30, so the middle values give (200,
		// 20).
		assertEquals(new Coordinate(200, 20, 0), filter.decide(Arrays.asList(
				new Coordinate(300, 10, 0), new Coordinate(100, 30, 0), new Coordinate(200, 20, 0))));
		// Even count: the middle pair is averaged per axis, x (200 + 300) / 2 = 250 and y (20 +
		// 30) / 2 = 25.
		assertEquals(new Coordinate(250, 25, 0), filter.decide(Arrays.asList(
				new Coordinate(300, 10, 0), new Coordinate(100, 40, 0), new Coordinate(200, 20, 0),
				new Coordinate(400, 30, 0))));
	}

	@Test
	public void usesOnlyTheCandidatesOnTheFloorOfTheBestFour() {
		// The best four are on floors 1, 0, 1, 1; the floor-0 candidate and the seventh floor-1
		// candidate are left out, so the median is that of 100 to 600.
		assertEquals(new Coordinate(350, 350, 1), filter.decide(Arrays.asList(
				new Coordinate(100, 100, 1), new Coordinate(9000, 9000, 0), new Coordinate(200, 200, 1),
				new Coordinate(300, 300, 1), new Coordinate(400, 400, 1), new Coordinate(500, 500, 1),
				new Coordinate(600, 600, 1), new Coordinate(7000, 7000, 1))));
	}

	@Test
	public void skipsWhenNoCandidateIsOnTheMedianFloor() {
		// Neither candidate lies on the floor decide settles on, so it returns null rather than a
		// position.
		assertNull(filter.decide(Arrays.asList(
				new Coordinate(100, 100, 0), new Coordinate(200, 200, 2))));
	}
}
