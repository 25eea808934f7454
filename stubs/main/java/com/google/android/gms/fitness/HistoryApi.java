/*
 * Stand-in for Google Fit's HistoryApi (sign-in service, not rebuilt): the store of inserted
 * data sets. readData aggregates the stored points of each asked type over the time range,
 * bucket by bucket: delta types are summed, the *_SUMMARY types give average, max and min,
 * the bounding box gives the lowest and highest latitude and longitude. Buckets with no point
 * in them are left out. The store belongs to the app (its application context), as Google
 * Fit's belongs to the phone's account.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class HistoryApi {
	/**
	 * Held only in memory, so stored data is lost with the process, unlike Google Fit's, which the
	 * service keeps.
	 */
	private final Map<Context, List<DataSet>> stores = new WeakHashMap<Context, List<DataSet>>();

	HistoryApi() {
	}

	private synchronized List<DataSet> stored(GoogleApiClient client) {
		Context app = client.getContext().getApplicationContext();
		List<DataSet> list = stores.get(app);
		if (list == null) stores.put(app, list = new ArrayList<DataSet>());
		return list;
	}

	synchronized void store(GoogleApiClient client, DataSet dataSet) {
		stored(client).add(dataSet);
	}

	public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
		if (!Fitness.usable(client, Fitness.HISTORY_API)) return new PendingResult<Status>(new Status(Status.SIGN_IN_REQUIRED));
		store(client, dataSet);
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}

	public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
		List<Bucket> buckets = new ArrayList<Bucket>();
		if (!Fitness.usable(client, Fitness.HISTORY_API))
			return new PendingResult<DataReadResult>(new DataReadResult(new Status(Status.SIGN_IN_REQUIRED), buckets, new ArrayList<DataSet>()));
		long start = request.getStartTime(TimeUnit.MILLISECONDS);
		long end = request.getEndTime(TimeUnit.MILLISECONDS);
		long length = request.getBucketDuration(TimeUnit.MILLISECONDS);
		if (length <= 0) length = end - start + 1;
		for (long s = start; s <= end; s += length) {
			long e = Math.min(s + length - 1, end);
			List<DataSet> sets = new ArrayList<DataSet>();
			boolean any = false;
			for (DataType[] pair : request.getAggregates()) {
				DataSet out = aggregate(stored(client), pair[0], pair[1], s, e);
				any |= !out.getDataPoints().isEmpty();
				sets.add(out);
			}
			if (any) buckets.add(new Bucket(s, e, sets));
		}
		// The result's data sets are always empty here, while the real read fills them with the
		// points of the types it reads without aggregation.
		return new PendingResult<DataReadResult>(new DataReadResult(new Status(Status.SUCCESS), buckets, new ArrayList<DataSet>()));
	}

	/** The stored points of type in that start within [s, e], folded into one point of type out. */
	private synchronized DataSet aggregate(List<DataSet> stored, DataType in, DataType out, long s, long e) {
		DataSet result = DataSet.create(new DataSource.Builder()
				.setAppPackageName("com.google.android.gms")
				.setDataType(out)
				.setName("aggregated")
				.setType(DataSource.TYPE_DERIVED)
				.build());
		List<DataPoint> points = new ArrayList<DataPoint>();
		for (DataSet ds : stored)
			if (ds.getDataType() == in)
				for (DataPoint p : ds.getDataPoints()) {
					long t = p.getStartTime(TimeUnit.MILLISECONDS);
					if (t >= s && t <= e) points.add(p);
				}
		if (points.isEmpty()) return result;
		DataPoint agg = result.createDataPoint().setTimeInterval(s, e, TimeUnit.MILLISECONDS);
		List<Field> outFields = out.getFields();
		if (outFields.equals(in.getFields())) {
			for (Field f : outFields) {
				float sum = 0;
				for (DataPoint p : points) sum += p.getValue(f).asFloat();
				if (f.getFormat() == Field.FORMAT_INT32) agg.getValue(f).setInt((int) sum);
				else agg.getValue(f).setFloat(sum);
			}
		} else if (outFields.contains(Field.FIELD_AVERAGE)) {
			Field f = in.getFields().get(0);
			float sum = 0, max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
			for (DataPoint p : points) {
				float v = p.getValue(f).asFloat();
				sum += v;
				max = Math.max(max, v);
				min = Math.min(min, v);
			}
			agg.getValue(Field.FIELD_AVERAGE).setFloat(sum / points.size());
			agg.getValue(Field.FIELD_MAX).setFloat(max);
			agg.getValue(Field.FIELD_MIN).setFloat(min);
		} else {
			float lowLat = Float.MAX_VALUE, lowLong = Float.MAX_VALUE, highLat = -Float.MAX_VALUE, highLong = -Float.MAX_VALUE;
			for (DataPoint p : points) {
				float lat = p.getValue(Field.FIELD_LATITUDE).asFloat(), lng = p.getValue(Field.FIELD_LONGITUDE).asFloat();
				lowLat = Math.min(lowLat, lat);
				highLat = Math.max(highLat, lat);
				lowLong = Math.min(lowLong, lng);
				highLong = Math.max(highLong, lng);
			}
			agg.getValue(Field.FIELD_LOW_LATITUDE).setFloat(lowLat);
			agg.getValue(Field.FIELD_LOW_LONGITUDE).setFloat(lowLong);
			agg.getValue(Field.FIELD_HIGH_LATITUDE).setFloat(highLat);
			agg.getValue(Field.FIELD_HIGH_LONGITUDE).setFloat(highLong);
		}
		result.add(agg);
		return result;
	}
}
