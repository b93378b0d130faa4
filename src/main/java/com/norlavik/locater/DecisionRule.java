package com.norlavik.locater;

import com.norlavik.shared.Coordinate;

import java.io.Serializable;
import java.util.List;

/**
 * Picks the position from the scored candidates.
 */
public interface DecisionRule extends Serializable {
	/**
	 * @param coordinates the candidates, best first
	 * @return the position, or null to skip this cycle
	 */
	public Coordinate decide(List<Coordinate> coordinates);
}
