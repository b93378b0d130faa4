/*
 * Ties one map position to its owning edge. The edge reference can be set but is never read here.
 */
package com.norlavik.model;

public class EdgePoint {

	private Edge edge;
	private MapPoint mapPoint;

	public void setEdge(Edge edge) {
		this.edge = edge;
	}

	public MapPoint getMapPoint() {
		return mapPoint;
	}

	public void setMapPoint(MapPoint mapPoint) {
		this.mapPoint = mapPoint;
	}
}
