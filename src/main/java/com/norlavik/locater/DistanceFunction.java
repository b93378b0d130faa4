package com.norlavik.locater;

import java.io.Serializable;

/**
 * Distance between a live and a map signal strength; smaller is closer.
 */
public interface DistanceFunction extends Serializable {
	public double distance(double a, double b);
}
