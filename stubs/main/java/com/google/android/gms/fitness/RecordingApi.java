/*
 * Stand-in for Google Fit's RecordingApi (sign-in service, not rebuilt): keeps the set of
 * subscribed data types. The stand-in has no sensors, so a subscription records nothing.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

import java.util.HashSet;
import java.util.Set;

public class RecordingApi {
	private final Set<DataType> subscriptions = new HashSet<DataType>();

	RecordingApi() {
	}

	public synchronized PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
		if (!Fitness.usable(client, Fitness.RECORDING_API)) return new PendingResult<Status>(new Status(Status.SIGN_IN_REQUIRED));
		boolean added = subscriptions.add(dataType);
		return new PendingResult<Status>(new Status(added ? Status.SUCCESS : FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED));
	}

	public synchronized PendingResult<Status> unsubscribe(GoogleApiClient client, DataType dataType) {
		if (!Fitness.usable(client, Fitness.RECORDING_API)) return new PendingResult<Status>(new Status(Status.SIGN_IN_REQUIRED));
		return new PendingResult<Status>(new Status(subscriptions.remove(dataType) ? Status.SUCCESS : Status.NOT_FOUND));
	}
}
