package com.norlavik.locater;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.norlavik.shared.Coordinate;

import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

/** Returns the coordinate with the median x, y and z values of the best 6 candidates on the floor of the best 4. */
public class MedianFilter implements DecisionRule {

	private static final long serialVersionUID = 2773863731894702321L;

	static {
		LoggerFactory.getLogger(new Object() {
		}.getClass().getEnclosingClass());
	}
		
	/**
	 * Precondition: the list is non-empty, because an empty list indexes an empty array. Each axis
	 * is sorted on its own, so the result need not equal any input coordinate. A single element is
	 * returned as it is.
	 */
	private static Coordinate median(List<Coordinate> coordinates) {
		if(coordinates.size() == 1) return coordinates.get(0);
		
		int[] xVals = new int[coordinates.size()];
		int[] yVals = new int[coordinates.size()];
		int[] zVals = new int[coordinates.size()];
		for(int i = 0; i < coordinates.size(); i++){
			xVals[i] = coordinates.get(i).x;
			yVals[i] = coordinates.get(i).y;
			zVals[i] = coordinates.get(i).z;
		}
		Arrays.sort(xVals);
		Arrays.sort(yVals);
		Arrays.sort(zVals);
		
		int middle = coordinates.size() / 2;
		boolean mod2 = coordinates.size() % 2 == 0;
		int avg_x = mod2 ? Math.round((xVals[middle - 1] + xVals[middle]) / (float) 2) : xVals[middle]; 
		int avg_y = mod2 ? Math.round((yVals[middle - 1] + yVals[middle]) / (float) 2) : yVals[middle]; 
		int avg_z = mod2 ? Math.round((zVals[middle - 1] + zVals[middle]) / (float) 2) : zVals[middle]; 
		return new Coordinate(avg_x, avg_y, avg_z);
	}

	@Override
	public Coordinate decide(List<Coordinate> coordinates) {
		// Takes the first up to 4 entries, relying on the list being ordered best first. With 10
		// entries this is subList(0, 4); with 2 entries it is subList(0, 2).
		Coordinate medianCoordinate = median(coordinates.subList(0, Math.min(3, coordinates.size() - 1) + 1));

		// keep only the coordinates on the floor of the median coordinate
		coordinates = Lists.newArrayList(Iterables.filter(coordinates, new Predicate<Coordinate>() {
	            @Override
	            public boolean apply(Coordinate coordinate) {
	            	return coordinate.z == medianCoordinate.z;
	            }
		}));
			
		// An even count can give a median floor that no candidate is on; the cycle is skipped then.
		if (coordinates.isEmpty())
			return null;
		// Takes up to 6 of the same-floor entries, still in the original order. With 3 left this
		// is subList(0, 3).
		return median(coordinates.subList(0, Math.min(5, coordinates.size() - 1) + 1));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
