/*
 * Stand-in for Google Fit's DataReadRequest (sign-in service, not rebuilt): which types to
 * aggregate into which, over what time range, in buckets of what length.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
	private final List<DataType[]> aggregates;
	private final long bucketMillis;
	private final long startMillis;
	private final long endMillis;

	private DataReadRequest(Builder b) {
		aggregates = Collections.unmodifiableList(b.aggregates);
		bucketMillis = b.bucketMillis;
		startMillis = b.startMillis;
		endMillis = b.endMillis;
	}

	/** Pairs {input type, aggregate type}. */
	public List<DataType[]> getAggregates() {
		return aggregates;
	}

	/** 0 when no buckets were asked for. */
	public long getBucketDuration(TimeUnit unit) {
		return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
	}

	public long getStartTime(TimeUnit unit) {
		return unit.convert(startMillis, TimeUnit.MILLISECONDS);
	}

	public long getEndTime(TimeUnit unit) {
		return unit.convert(endMillis, TimeUnit.MILLISECONDS);
	}

	public static final class Builder {
		private final List<DataType[]> aggregates = new ArrayList<DataType[]>();
		private long bucketMillis;
		private long startMillis, endMillis;

		public Builder aggregate(DataType input, DataType output) {
			aggregates.add(new DataType[] {input, output});
			return this;
		}

		public Builder bucketByTime(int duration, TimeUnit unit) {
			bucketMillis = unit.toMillis(duration);
			return this;
		}

		public Builder setTimeRange(long start, long end, TimeUnit unit) {
			startMillis = unit.toMillis(start);
			endMillis = unit.toMillis(end);
			return this;
		}

		public DataReadRequest build() {
			return new DataReadRequest(this);
		}
	}
}
