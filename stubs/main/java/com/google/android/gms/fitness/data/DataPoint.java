/*
 * Stand-in for Google Fit's DataPoint (sign-in service, not rebuilt): the values of one data
 * type's fields over a time interval.
 */
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
	private final DataSource dataSource;
	private final Map<Field, Value> values = new LinkedHashMap<Field, Value>();
	private long startNanos;
	private long endNanos;

	DataPoint(DataSource dataSource, DataType dataType) {
		this.dataSource = dataSource;
		for (Field f : dataType.getFields())
			values.put(f, new Value(f.getFormat()));
	}

	public DataPoint setTimeInterval(long start, long end, TimeUnit unit) {
		startNanos = unit.toNanos(start);
		endNanos = unit.toNanos(end);
		return this;
	}

	/** Throws IllegalArgumentException for a field that the point's data type lacks. */
	public Value getValue(Field field) {
		Value v = values.get(field);
		if (v == null) throw new IllegalArgumentException(field.getName() + " is not a field of " + getDataType().getName());
		return v;
	}

	public DataType getDataType() {
		return dataSource.getDataType();
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public long getStartTime(TimeUnit unit) {
		return unit.convert(startNanos, TimeUnit.NANOSECONDS);
	}

	public long getEndTime(TimeUnit unit) {
		return unit.convert(endNanos, TimeUnit.NANOSECONDS);
	}

	@Override
	public String toString() {
		return "DataPoint{" + getDataType().getName() + " " + values + " " + startNanos + "-" + endNanos + "}";
	}
}
