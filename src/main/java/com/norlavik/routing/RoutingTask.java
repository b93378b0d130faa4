/*
 * Computes a route as a Callable, so it can run on an executor. call copies the given waypoint
 * graph, lets WayPointBuilder link start and end into the copy, and hands the first two waypoints
 * buildGraph returns to PathFinder. The copy gives every waypoint and link a fresh object but
 * shares the Floor and MapPoint objects with the originals.
 */
package com.norlavik.routing;

import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.WayPoint;
import com.norlavik.model.WaypointLink;
import com.norlavik.pathing.PathFinder;
import com.norlavik.pathing.WayPointBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Finds the route between two points of a map. Start and destination are linked into a copy of
 * the map's waypoint graph, so the loaded graph stays as it is.
 */
public class RoutingTask implements Callable<List<WayPoint>> {

    private final List<WayPoint> waypoints;
    private final MapPoint start;
    private final MapPoint end;
    private final Floor startFloor;
    private final Floor endFloor;

    public RoutingTask(List<WayPoint> waypoints, MapPoint start, MapPoint end, Floor startFloor, Floor endFloor) {
        this.waypoints = waypoints;
        this.start = start;
        this.end = end;
        this.startFloor = startFloor;
        this.endFloor = endFloor;
    }

    /**
     * @return the waypoints from start to destination, empty if there is no route
     */
    @Override
    public List<WayPoint> call() {
        // Copying on each call lets the same list be routed again, or by several tasks, without
        // earlier start and end links piling up.
        WayPoint[] ends = WayPointBuilder.buildGraph(copy(waypoints), start, startFloor, end, endFloor);
        return new PathFinder().findPath(ends[0], ends[1]);
    }

    /**
     * Copies the waypoints together with their links.
     */
    private static List<WayPoint> copy(List<WayPoint> waypoints) {
        // Identity map because WayPoint has no equals override: two waypoints at the same point
        // stay distinct, and each original maps to exactly one copy.
        Map<WayPoint, WayPoint> copies = new IdentityHashMap<WayPoint, WayPoint>();
        // Capacity hint only: two more than the list, room for start and end.
        List<WayPoint> result = new ArrayList<WayPoint>(waypoints.size() + 2);
        for (WayPoint wayPoint : waypoints) {
            result.add(copyOf(wayPoint, copies));
        }
        // Breadth-first walk seeded with every listed waypoint; it also reaches waypoints that are
        // only linked to. Those get copies with links but are not added to the result. A waypoint
        // listed twice appears twice in the result and has its links copied twice.
        Deque<WayPoint> pending = new ArrayDeque<WayPoint>(waypoints);
        while (!pending.isEmpty()) {
            WayPoint original = pending.poll();
            WayPoint copy = copies.get(original);
            for (WaypointLink link : original.getConnections()) {
                // Checked before copyOf registers the target, so each reached waypoint is queued
                // once and the walk ends even when links form cycles.
                if (!copies.containsKey(link.getTo())) {
                    pending.add(link.getTo());
                }
                WaypointLink linkCopy = new WaypointLink();
                linkCopy.setFrom(copy);
                linkCopy.setTo(copyOf(link.getTo(), copies));
                linkCopy.setCost(link.getCost());
                copy.addConnection(linkCopy);
            }
        }
        return result;
    }

    /**
     * Returns the single copy of an original, creating it on first request. Links are added later,
     * by copy.
     */
    private static WayPoint copyOf(WayPoint wayPoint, Map<WayPoint, WayPoint> copies) {
        WayPoint copy = copies.get(wayPoint);
        if (copy == null) {
            copy = new WayPoint();
            copy.setFloor(wayPoint.getFloor());
            copy.setMapPoint(wayPoint.getMapPoint());
            copies.put(wayPoint, copy);
        }
        return copy;
    }
}
