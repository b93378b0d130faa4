/*
 * Stateful coordinate filter: start seeds its state, then filter adjusts each located point.
 */
package com.norlavik.locater;

import com.norlavik.shared.Coordinate;

import java.io.Serializable;

public interface PositionFilter extends Serializable{

	public abstract void start(Coordinate point);

	public abstract Coordinate filter(Coordinate point);
}
