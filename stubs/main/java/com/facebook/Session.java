/*
 * Stand-in for the Facebook SDK's Session (sign-in service, not rebuilt). Logging in always
 * succeeds with the local account (see Request): a session that LoginButton opens becomes
 * OPENED when the login's activity result comes back OK. Status callbacks (registered by
 * UiLifecycleHelper) follow the active session and hear each change of its state. The active
 * session and the callbacks belong to the running app (its Application).
 */
package com.facebook;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static final Map<Context, Session> activeSessions = new WeakHashMap<Context, Session>();
	private static final Map<Context, List<StatusCallback>> callbacks = new WeakHashMap<Context, List<StatusCallback>>();

	private final Context app;
	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
		app = context.getApplicationContext();
	}

	public static synchronized Session getActiveSession() {
		Application app = ActivityThread.currentApplication();
		return app == null ? null : activeSessions.get(app);
	}

	public static synchronized void setActiveSession(Session session) {
		activeSessions.put(session.app, session);
	}

	private static List<StatusCallback> callbacksOf(Context app) {
		List<StatusCallback> list = callbacks.get(app);
		if (list == null) callbacks.put(app, list = new ArrayList<StatusCallback>());
		return list;
	}

	static synchronized void addCallback(Context context, StatusCallback callback) {
		List<StatusCallback> list = callbacksOf(context.getApplicationContext());
		if (!list.contains(callback)) list.add(callback);
	}

	static synchronized void removeCallback(Context context, StatusCallback callback) {
		callbacksOf(context.getApplicationContext()).remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/** The login screen is showing: the session waits for its result. */
	public void startLogin() {
		setState(SessionState.OPENING);
	}

	/** Takes the login's result: OK opens the session, anything else fails it. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (state != SessionState.OPENING || requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) return false;
		setState(resultCode == Activity.RESULT_OK ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED);
		return true;
	}

	public void closeAndClearTokenInformation() {
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState newState) {
		List<StatusCallback> listeners;
		synchronized (Session.class) {
			state = newState;
			if (activeSessions.get(app) != this) return;
			listeners = new ArrayList<StatusCallback>(callbacksOf(app));
		}
		for (StatusCallback c : listeners)
			c.call(this, newState, null);
	}
}
