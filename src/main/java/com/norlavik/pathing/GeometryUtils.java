/*
 * Plane geometry for the path graph: a segment-intersection test built on a signed orientation of
 * a point against a segment, and an integer distance.
 */
package com.norlavik.pathing;

import com.norlavik.model.Edge;
import com.norlavik.model.MapPoint;
import com.norlavik.model.Wall;

public class GeometryUtils
{

	private static int orientation(double x1, double y1, double x2, double y2, double px, double py)
	{
		// Translate vectors origin to p1
		double vxx = x2 - x1;
		double vxy = y2 - y1;
		double vyx = px - x1;
		double vyy = py - y1;

		// The sign tells which side of the line p1-p2 the point lies on; zero means collinear.
		double val = vyx * vxy - vyy * vxx;
		if (val == 0)
		{
			// Collinear: the sign tells whether p lies before p1, on the segment or beyond p2
			val = vyx * vxx + vyy * vxy;
			if (val > 0)
			{
				// Reached only when p lies on the line past p1: negative means within the segment,
				// reported as 0, and positive means beyond p2.
				val = (vyx - vxx) * vxx + (vyy - vxy) * vxy;
				if (val < 0)
					val = 0.;
			}
		}
		return val < 0 ? -1 : val > 0 ? 1 : 0;
	}

	public static int distance(MapPoint p1, MapPoint p2)
	{
		int dx = Math.abs(p1.getX() - p2.getX());
		int dy = Math.abs(p1.getY() - p2.getY());
		// The result is truncated, so dx 1 and dy 1 give 1.
		return (int) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
	}

	public static boolean intersects(Wall wall, Edge edge)
	{
		MapPoint p1 = wall.getEdgePoints().get(0).getMapPoint();
		MapPoint p2 = wall.getEdgePoints().get(1).getMapPoint();
		MapPoint p3 = edge.getEdgePoints().get(0).getMapPoint();
		MapPoint p4 = edge.getEdgePoints().get(1).getMapPoint();
		double p1x = p1.getX();
		double p1y = p1.getY();
		double p2x = p2.getX();
		double p2y = p2.getY();
		double p3x = p3.getX();
		double p3y = p3.getY();
		double p4x = p4.getX();
		double p4y = p4.getY();
		int p1s = orientation(p1x, p1y, p2x, p2y, p3x, p3y);
		int p2s = orientation(p1x, p1y, p2x, p2y, p4x, p4y);
		// True when the edge's ends lie on opposite sides of the wall or touch it.
		boolean b1 = p1s * p2s <= 0;
		boolean b2 = orientation(p3x, p3y, p4x, p4y, p1x, p1y) * orientation(p3x, p3y, p4x, p4y, p2x, p2y) <= 0;
		// Collinear disjoint segments fail because both ends get the same sign. For example, wall
		// (0,0)-(1,0) and edge (2,0)-(3,0) give 1*1.
		return b1 && b2;
	}

}
