/*
 * Stand-in for Google Fit's DataSourcesResult (sign-in service, not rebuilt).
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSource;

import java.util.List;

public final class DataSourcesResult implements Result {
	private final Status status;
	private final List<DataSource> dataSources;

	public DataSourcesResult(Status status, List<DataSource> dataSources) {
		this.status = status;
		this.dataSources = dataSources;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	/**
	 * Unlike Google Fit, this stub has no getDataSources(DataType) filter.
	 */
	public List<DataSource> getDataSources() {
		return dataSources;
	}
}
