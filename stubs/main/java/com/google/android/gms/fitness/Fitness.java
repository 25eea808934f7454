/*
 * Stand-in for Google Fit's entry point (sign-in service, not rebuilt): the service tokens a
 * client is built with and the four APIs. Their store lives in this process: what the app
 * inserts is kept and answers its reads.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Fitness {
	public static final Api<Void> RECORDING_API = new Api<Void>("Fitness.RECORDING_API");
	public static final Api<Void> HISTORY_API = new Api<Void>("Fitness.HISTORY_API");
	public static final Api<Void> SESSIONS_API = new Api<Void>("Fitness.SESSIONS_API");
	public static final Api<Void> SENSORS_API = new Api<Void>("Fitness.SENSORS_API");

	public static final HistoryApi HistoryApi = new HistoryApi();
	public static final SessionsApi SessionsApi = new SessionsApi(HistoryApi);
	public static final SensorsApi SensorsApi = new SensorsApi();
	public static final RecordingApi RecordingApi = new RecordingApi();

	private Fitness() {
	}

	/** A call goes through only on a connected (signed-in) client built for that service. */
	static boolean usable(GoogleApiClient client, Api<?> api) {
		return client != null && client.isConnected() && client.hasApi(api);
	}
}
