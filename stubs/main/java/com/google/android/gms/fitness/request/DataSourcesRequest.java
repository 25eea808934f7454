/*
 * Stand-in for Google Fit's DataSourcesRequest (sign-in service, not rebuilt): the data types
 * and source types wanted.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.Arrays;
import java.util.List;

public final class DataSourcesRequest {
	private final List<DataType> dataTypes;
	private final int[] sourceTypes;

	private DataSourcesRequest(Builder b) {
		dataTypes = Arrays.asList(b.dataTypes);
		sourceTypes = b.sourceTypes;
	}

	public List<DataType> getDataTypes() {
		return dataTypes;
	}

	/** True when the request takes sources of this type (all types when none were named). */
	public boolean wantsSourceType(int type) {
		if (sourceTypes.length == 0) return true;
		for (int t : sourceTypes) if (t == type) return true;
		return false;
	}

	public static final class Builder {
		private DataType[] dataTypes = new DataType[0];
		private int[] sourceTypes = new int[0];

		public Builder setDataTypes(DataType... dataTypes) {
			this.dataTypes = dataTypes;
			return this;
		}

		public Builder setDataSourceTypes(int... sourceTypes) {
			this.sourceTypes = sourceTypes;
			return this;
		}

		public DataSourcesRequest build() {
			return new DataSourcesRequest(this);
		}
	}
}
