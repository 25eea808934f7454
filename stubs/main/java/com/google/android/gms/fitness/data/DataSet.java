/*
 * Stand-in for Google Fit's DataSet (sign-in service, not rebuilt): the points of one source.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {
	private final DataSource dataSource;
	private final List<DataPoint> points = new ArrayList<DataPoint>();

	private DataSet(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public static DataSet create(DataSource dataSource) {
		return new DataSet(dataSource);
	}

	public DataPoint createDataPoint() {
		return new DataPoint(dataSource, dataSource.getDataType());
	}

	/**
	 * Any point is added here, whereas Google Fit's add throws when the point's data source
	 * conflicts with the set's.
	 */
	public void add(DataPoint point) {
		points.add(point);
	}

	public List<DataPoint> getDataPoints() {
		return Collections.unmodifiableList(points);
	}

	public DataType getDataType() {
		return dataSource.getDataType();
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
