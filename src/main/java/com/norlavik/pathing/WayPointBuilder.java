/*
 * Adds a start and a destination point to an existing waypoint list and links each one to
 * reachable waypoints on the same floor. buildGraph loads the walls of the start floor, and of the
 * destination floor when different, keyed by level. addWayPoint orders all waypoints with a
 * DistanceComparator built from the new point, and connectPoints links it to each one whose
 * straight segment crosses no wall. Links go both ways, with cost equal to the segment length.
 */
package com.norlavik.pathing;

import com.norlavik.model.Edge;
import com.norlavik.model.EdgePoint;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.Portal;
import com.norlavik.model.Wall;
import com.norlavik.model.WayPoint;
import com.norlavik.model.WaypointLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WayPointBuilder
{

	/**
	 * Only the levels of the start and destination floors are filled in.
	 */
	private Map<Integer, Set<Wall>> wallsByLevel;

	private Set<Portal> portals;

	private List<WayPoint> waypoints;

	private WayPointBuilder()
	{
		wallsByLevel = new HashMap<Integer, Set<Wall>>();
		portals = new HashSet<Portal>();
		waypoints = new ArrayList<WayPoint>();
	}

	private WayPoint addWayPoint(MapPoint point, Floor floor)
	{
		final WayPoint wayPoint = new WayPoint();
		wayPoint.setFloor(floor);
		wayPoint.setMapPoint(point);
		// Inserted at the front of the shared list, so the caller's list gains the new point.
		waypoints.add(0, wayPoint);

		List<WayPoint> sortedByDistance = new ArrayList<WayPoint>(waypoints);
		Collections.sort(sortedByDistance, new DistanceComparator(wayPoint));

		connectPoints(wayPoint, sortedByDistance);

		return wayPoint;
	}

	private static void linkPoints(WayPoint wp1, WayPoint wp2, Edge edge)
	{
		// Both directions get the same cost, the straight distance between the two points.
		double c = EdgeVector.fromEdge(edge).length();
		WaypointLink l1 = new WaypointLink();
		l1.setFrom(wp1);
		l1.setTo(wp2);
		l1.setCost(c);
		wp1.addConnection(l1);
		WaypointLink l2 = new WaypointLink();
		l2.setFrom(wp2);
		l2.setTo(wp1);
		l2.setCost(c);
		wp2.addConnection(l2);
	}

	private void connectPoints(WayPoint wp1, List<WayPoint> sortedByDist)
	{
		int count = 0;
		// The loop starts at index 1, and the equals check below also skips the new point itself.
		for (int i = 1; i < sortedByDist.size(); i++)
		{
			// Do not allow more than x connections
			WayPoint wp2 = sortedByDist.get(i);
			if (sameFloor(wp1, wp2))
				if (!wp1.equals(wp2))
				{
					// A Wall serves here only as a two-point edge for the crossing test and the
					// cost; it is never added to wallsByLevel.
					Edge edge = new Wall();
					edge.setFloor(wp1.getFloor());
					EdgePoint p = new EdgePoint();
					p.setEdge(edge);
					p.setMapPoint(wp1.getMapPoint());
					edge.getEdgePoints().add(p);
					EdgePoint q = new EdgePoint();
					q.setEdge(edge);
					q.setMapPoint(wp2.getMapPoint());
					edge.getEdgePoints().add(q);
					if (!crossesWall(edge))
					{
						linkPoints(wp1, wp2, edge);
						count++;
						// Checked after the increment, so at most 21 links are made per new point.
						if (count > 20)
							break;
					}
				}
		}
	}

	private boolean crossesWall(Edge edge)
	{
		int level = edge.getFloor().getLevel();
		for (Wall wall : wallsByLevel.get(level))
		{
			// Walls sharing an end point with the edge are not counted as crossings
			Set<MapPoint> points = new HashSet<MapPoint>();
			points.add(edge.getEdgePoints().get(0).getMapPoint());
			points.add(edge.getEdgePoints().get(edge.getEdgePoints().size() - 1).getMapPoint());
			points.add(wall.getEdgePoints().get(0).getMapPoint());
			points.add(wall.getEdgePoints().get(wall.getEdgePoints().size() - 1).getMapPoint());
			// For example, a wall ending exactly at a waypoint gives only three distinct points
			// and is skipped.
			if (points.size() == 4)
				if (GeometryUtils.intersects(wall, edge))
				{
					return true;
				}
		}
		return false;
	}

	private static boolean sameFloor(WayPoint wp1, WayPoint wp2)
	{
		return wp1.getFloor().equals(wp2.getFloor());
	}

	public static WayPoint[] buildGraph(List<WayPoint> wayPoints, MapPoint start, Floor floor, MapPoint destination, Floor destinationFloor)
	{
		final WayPointBuilder builder = new WayPointBuilder();
		// The caller's list is used directly, so it receives both new waypoints.
		builder.waypoints = wayPoints;

		final Set<Wall> walls1 = new HashSet<Wall>();
		builder.wallsByLevel.put(floor.getLevel(), walls1);
		walls1.addAll(floor.getWalls());

		// When both points are on one floor, its walls are loaded once under one level.
		if (!floor.equals(destinationFloor))
		{
			final Set<Wall> walls2 = new HashSet<Wall>();
			builder.wallsByLevel.put(destinationFloor.getLevel(), walls2);
			walls2.addAll(destinationFloor.getWalls());
		}

		// The start is added first, so the destination can link to it when they share a floor.
		return new WayPoint[] { builder.addWayPoint(start, floor),
				builder.addWayPoint(destination, destinationFloor) };
	}

}
