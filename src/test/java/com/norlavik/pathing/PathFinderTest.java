/*
 * Builds small waypoint graphs by hand and checks that WayPointBuilder.buildGraph followed by
 * PathFinder.findPath routes through a gap in a wall and climbs at the cheaper of two floor links.
 * Helpers make a floor with an empty wall list, walls of two edge points, waypoints that are
 * appended to the graph list, and links added in both directions with one cost.
 */
package com.norlavik.pathing;

import static org.junit.Assert.assertEquals;

import com.norlavik.model.EdgePoint;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.Wall;
import com.norlavik.model.WayPoint;
import com.norlavik.model.WaypointLink;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PathFinderTest {

	private static Floor floor(long id, int level) {
		Floor floor = new Floor();
		floor.setId(id);
		floor.setLevel(level);
		floor.setWalls(new ArrayList<Wall>());
		return floor;
	}

	private static void wall(Floor floor, int x1, int y1, int x2, int y2) {
		Wall wall = new Wall();
		wall.setFloor(floor);
		for (MapPoint p : new MapPoint[] { new MapPoint(x1, y1), new MapPoint(x2, y2) }) {
			EdgePoint e = new EdgePoint();
			e.setEdge(wall);
			e.setMapPoint(p);
			wall.getEdgePoints().add(e);
		}
		floor.getWalls().add(wall);
	}

	private static WayPoint point(List<WayPoint> graph, Floor floor, int x, int y) {
		WayPoint wp = new WayPoint();
		wp.setFloor(floor);
		wp.setMapPoint(new MapPoint(x, y));
		graph.add(wp);
		return wp;
	}

	private static void link(WayPoint a, WayPoint b, double cost) {
		// Each pass adds the link only to the first waypoint of its pair, so two passes are needed
		// for the link to be walkable both ways.
		for (WayPoint[] d : new WayPoint[][] { { a, b }, { b, a } }) {
			WaypointLink l = new WaypointLink();
			l.setFrom(d[0]);
			l.setTo(d[1]);
			l.setCost(cost);
			d[0].addConnection(l);
		}
	}

	@Test
	public void routeGoesAroundAWallThroughTheDoor() {
		Floor floor = floor(1, 0);
		// a wall at x = 10000 with a door at y 8000..10000
		wall(floor, 10000, 0, 10000, 8000);
		wall(floor, 10000, 10000, 10000, 20000);
		List<WayPoint> graph = new ArrayList<WayPoint>();
		WayPoint door = point(graph, floor, 10000, 9000);
		// buildGraph gets the start and end points with their floors and returns them as ends[0]
		// and ends[1]; the straight line from (5000, 2000) to (15000, 2000) crosses the wall at y
		// 2000.
		WayPoint[] ends = WayPointBuilder.buildGraph(graph, new MapPoint(5000, 2000), floor, new MapPoint(15000, 2000), floor);
		List<WayPoint> path = new PathFinder().findPath(ends[0], ends[1]);
		// Three nodes: start, the door, end.
		assertEquals(3, path.size());
		assertEquals(door, path.get(1));
	}

	@Test
	public void routeChangesFloorOverTheStairs() {
		Floor ground = floor(1, 0);
		Floor first = floor(2, 1);
		List<WayPoint> graph = new ArrayList<WayPoint>();
		WayPoint stairs0 = point(graph, ground, 0, 0);
		WayPoint stairs1 = point(graph, first, 0, 0);
		WayPoint far0 = point(graph, ground, 20000, 0);
		WayPoint far1 = point(graph, first, 20000, 0);
		// Via the stairs the floor change costs 5000, while via far0 it costs 20000 plus 50000, so
		// the route is expected to climb at once.
		link(stairs0, stairs1, 5000);
		link(stairs0, far0, 20000);
		link(far0, far1, 50000);
		WayPoint[] ends = WayPointBuilder.buildGraph(graph, new MapPoint(1000, 0), ground, new MapPoint(19000, 0), first);
		List<WayPoint> path = new PathFinder().findPath(ends[0], ends[1]);
		// Four nodes: start, stairs0, stairs1, then the end on level 1.
		assertEquals(4, path.size());
		assertEquals(stairs0, path.get(1));
		assertEquals(stairs1, path.get(2));
		assertEquals(1, path.get(3).getFloor().getLevel());
	}
}
