/*
 * Holds a 2D displacement. fromEdge takes it from an edge's first point to its last, ignoring any
 * points between, and length returns its Euclidean size.
 */
package com.norlavik.pathing;

import com.norlavik.model.Edge;
import com.norlavik.model.MapPoint;

public class EdgeVector
{

	private double dx, dy;

	public EdgeVector(double x, double y)
	{
		dx = x;
		dy = y;
	}

	public static EdgeVector fromEdge(Edge edge)
	{
		MapPoint p1 = edge.getEdgePoints().get(0).getMapPoint();
		MapPoint p2 = edge.getEdgePoints().get(edge.getEdgePoints().size() - 1).getMapPoint();
		double dx = p2.getX() - p1.getX();
		double dy = p2.getY() - p1.getY();
		return new EdgeVector(dx, dy);
	}

	public double length()
	{
		// For example, dx 3 and dy 4 give 5.
		return Math.sqrt((dx * dx) + (dy * dy));
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + dx + "," + dy + "]";
	}

}
