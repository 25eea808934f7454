/*
 * Stand-in for Google Fit's SensorsApi (sign-in service, not rebuilt). The phone offers one
 * raw source, its location; listeners are kept until removed. Nothing moves under the
 * stand-in, so no sample reaches them.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SensorsApi {
	private final Map<OnDataPointListener, SensorRequest> listeners = new LinkedHashMap<OnDataPointListener, SensorRequest>();

	SensorsApi() {
	}

	public PendingResult<DataSourcesResult> findDataSources(GoogleApiClient client, DataSourcesRequest request) {
		List<DataSource> found = new ArrayList<DataSource>();
		if (!Fitness.usable(client, Fitness.SENSORS_API))
			return new PendingResult<DataSourcesResult>(new DataSourcesResult(new Status(Status.SIGN_IN_REQUIRED), found));
		// Any other data type or source type finds nothing here, whereas the real API can also
		// report the phone's other sensors and the sources of other apps.
		if (request.getDataTypes().contains(DataType.TYPE_LOCATION_SAMPLE) && request.wantsSourceType(DataSource.TYPE_RAW))
			found.add(new DataSource.Builder()
					.setAppPackageName(client.getContext().getPackageName())
					.setDataType(DataType.TYPE_LOCATION_SAMPLE)
					.setName("location")
					.setType(DataSource.TYPE_RAW)
					.build());
		return new PendingResult<DataSourcesResult>(new DataSourcesResult(new Status(Status.SUCCESS), found));
	}

	public synchronized PendingResult<Status> add(GoogleApiClient client, SensorRequest request, OnDataPointListener listener) {
		if (!Fitness.usable(client, Fitness.SENSORS_API)) return new PendingResult<Status>(new Status(Status.SIGN_IN_REQUIRED));
		listeners.put(listener, request);
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}

	public synchronized PendingResult<Status> remove(GoogleApiClient client, OnDataPointListener listener) {
		if (!Fitness.usable(client, Fitness.SENSORS_API)) return new PendingResult<Status>(new Status(Status.SIGN_IN_REQUIRED));
		return new PendingResult<Status>(new Status(listeners.remove(listener) != null ? Status.SUCCESS : Status.NOT_FOUND));
	}
}
