/*
 * A* search over the waypoint graph. findPath resets all state and seeds the start. It then
 * repeatedly takes the open node with the lowest estimate, expands its links and moves it to the
 * visited set. Each open node carries its full path from the start, so the result is read directly
 * once the goal is picked. The heuristic is the integer straight-line distance to the goal.
 */
package com.norlavik.pathing;

import com.norlavik.model.WayPoint;
import com.norlavik.model.WaypointLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PathFinder
{

	private WayPoint start;
	private WayPoint goal;
	private Map<WayPoint, List<WayPoint>> cameFrom = new HashMap<WayPoint, List<WayPoint>>();
	private Map<WayPoint, Double> costSoFar = new HashMap<WayPoint, Double>();
	private Map<WayPoint, Double> estimatedCost = new HashMap<WayPoint, Double>();
	private Set<WayPoint> visited = new HashSet<WayPoint>();

	private WayPoint lowestOpenNode()
	{
		WayPoint node = null;
		double lowest = 0;
		// Linear scan of the open nodes; on a tie, the first in HashMap order wins.
		for (Map.Entry<WayPoint, Double> entry : estimatedCost.entrySet())
			if (node == null || lowest > entry.getValue())
			{
				node = entry.getKey();
				lowest = entry.getValue();
			}
		return node;
	}

	private void expand(WayPoint nextLowestCost)
	{
		// Only open nodes are expanded, so an entry is present.
		double currentCost = costSoFar.get(nextLowestCost);
		for (WaypointLink link : nextLowestCost.getConnections())
		{
			WayPoint node = link.getTo();
			if (!visited.contains(node))
			{
				double nextCost = currentCost + link.getCost();
				// A route is kept if the node is new or this route is cheaper; reaching it at cost
				// 7 after a stored 9 replaces its path.
				if (!costSoFar.containsKey(node) || nextCost < costSoFar.get(node))
				{
					double nextEstimatedCost = GeometryUtils.distance(node.getMapPoint(),
							goal.getMapPoint()) + nextCost; // distance to goal
					// The parent's path is copied, so each open node owns its list.
					List<WayPoint> cameFromStart = new ArrayList<WayPoint>(cameFrom.get(nextLowestCost));
					cameFromStart.add(node);
					update(node, cameFromStart, nextCost, nextEstimatedCost);
				}
			}
		}
	}

	private void update(WayPoint node, List<WayPoint> cameFrom, double costSoFar, double estimatedCost)
	{
		this.cameFrom.put(node, cameFrom);
		this.costSoFar.put(node, costSoFar);
		this.estimatedCost.put(node, estimatedCost);
	}

	public List<WayPoint> findPath(WayPoint start, WayPoint goal)
	{
		estimatedCost.clear();
		costSoFar.clear();
		cameFrom.clear();
		visited.clear();
		this.start = start;
		this.goal = goal;

		List<WayPoint> nextCameFrom = new LinkedList<WayPoint>();
		nextCameFrom.add(this.start);
		update(this.start, nextCameFrom, 0, 0.);
		do
		{
			// Never null here, because the loop runs only while open nodes remain.
			WayPoint nextLowestCost = lowestOpenNode();
			// The goal is tested when selected, not when first reached; if start equals goal the
			// result is [start].
			if (nextLowestCost.equals(this.goal))
				return cameFrom.get(this.goal);
			expand(nextLowestCost);
			// Removing the node from all three maps closes it; an empty cameFrom then means
			// nothing is open.
			cameFrom.remove(nextLowestCost);
			costSoFar.remove(nextLowestCost);
			estimatedCost.remove(nextLowestCost);
			visited.add(nextLowestCost);
		}
		while (!cameFrom.isEmpty());
		// An unreachable goal yields an empty list.
		return Collections.emptyList();
	}

}
