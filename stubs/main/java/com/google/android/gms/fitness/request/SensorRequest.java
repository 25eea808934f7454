/*
 * Stand-in for Google Fit's SensorRequest (sign-in service, not rebuilt): which source to
 * listen to, and how often.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class SensorRequest {
	private final DataSource dataSource;
	private final DataType dataType;
	private final long samplingMillis;

	private SensorRequest(Builder b) {
		dataSource = b.dataSource;
		dataType = b.dataType;
		samplingMillis = b.samplingMillis;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public DataType getDataType() {
		return dataType;
	}

	public long getSamplingRate(TimeUnit unit) {
		return unit.convert(samplingMillis, TimeUnit.MILLISECONDS);
	}

	public static final class Builder {
		private DataSource dataSource;
		private DataType dataType;
		private long samplingMillis;

		public Builder setDataSource(DataSource dataSource) {
			this.dataSource = dataSource;
			return this;
		}

		public Builder setDataType(DataType dataType) {
			this.dataType = dataType;
			return this;
		}

		public Builder setSamplingRate(long interval, TimeUnit unit) {
			samplingMillis = unit.toMillis(interval);
			return this;
		}

		/**
		 * No checks here, whereas Google Fit's build throws unless a data source or a data type
		 * was set.
		 */
		public SensorRequest build() {
			return new SensorRequest(this);
		}
	}
}
