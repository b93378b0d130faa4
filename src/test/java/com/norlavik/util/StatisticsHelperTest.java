/*
 * Checks that computeStatisticsScaled, given a statistic with one measurement, stores that
 * strength times the factor as the mean.
 */
package com.norlavik.util;

import static org.junit.Assert.assertEquals;

import com.norlavik.model.Measurement;
import com.norlavik.model.Statistic;

import org.junit.Test;

public class StatisticsHelperTest {

	@Test
	public void scalesASingleMeasurement() {
		Measurement measurement = new Measurement();
		measurement.setStrength(-60);
		Statistic statistic = new Statistic();
		statistic.getMeasurements().add(measurement);
		StatisticsHelper.computeStatisticsScaled(statistic, 0.5);
		// -60 × 0.5 = -30, compared exactly with a delta of 0.
		assertEquals(-30.0, statistic.getMean(), 0);
	}
}
