/*
 * Pairs a reading's time with its statistic as a composite key. Both fields are compared
 * null-safely and feed the hash the same way, so equals and hashCode agree.
 */
package com.norlavik.model;

import java.util.Date;

/**
 * Identifies a measurement by its time and its statistic.
 */
public class MeasurementId {

	private final Date timestamp;
	private final Statistic statistic;

	public MeasurementId(Date timestamp, Statistic statistic) {
		this.timestamp = timestamp;
		this.statistic = statistic;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MeasurementId)) {
			return false;
		}
		MeasurementId m = (MeasurementId) o;
		return (timestamp == null ? m.timestamp == null : timestamp.equals(m.timestamp))
				&& (statistic == null ? m.statistic == null : statistic.equals(m.statistic));
	}

	@Override
	public int hashCode() {
		// Each null field contributes 0, consistent with equals treating two nulls as equal.
		return (timestamp == null ? 0 : timestamp.hashCode()) * 31 + (statistic == null ? 0 : statistic.hashCode());
	}
}
