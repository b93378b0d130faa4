package com.norlavik.pathing;

import com.norlavik.model.WayPoint;

import java.util.Comparator;

/**
 * Orders waypoints by their distance to a reference waypoint, nearest first.
 */
public class DistanceComparator implements Comparator<WayPoint>
{

	private final WayPoint reference;

	public DistanceComparator(WayPoint reference)
	{
		this.reference = reference;
	}

	@Override
	public int compare(WayPoint wp1, WayPoint wp2)
	{
		return Integer.compare(GeometryUtils.distance(reference.getMapPoint(), wp1.getMapPoint()),
				GeometryUtils.distance(reference.getMapPoint(), wp2.getMapPoint()));
	}

}
