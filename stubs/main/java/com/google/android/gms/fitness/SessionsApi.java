/*
 * Stand-in for Google Fit's SessionsApi (sign-in service, not rebuilt): keeps each inserted
 * session, and its data sets go into the history store, where reads find them.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.ArrayList;
import java.util.List;

public class SessionsApi {
	private final HistoryApi history;
	private final List<Session> sessions = new ArrayList<Session>();

	SessionsApi(HistoryApi history) {
		this.history = history;
	}

	public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
		if (!Fitness.usable(client, Fitness.SESSIONS_API)) return new PendingResult<Status>(new Status(Status.SIGN_IN_REQUIRED));
		synchronized (this) {
			sessions.add(request.getSession());
		}
		for (DataSet ds : request.getDataSets())
			history.store(client, ds);
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}
}
