/*
 * Stand-in for the Facebook SDK's Session (sign-in service, not rebuilt). Logging in always
 * succeeds with the local account (see Request): a session that LoginButton opens becomes
 * OPENED when the login's activity result comes back OK. Status callbacks (registered by
 * UiLifecycleHelper) follow the active session and hear each change of its state.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	private SessionState state = SessionState.CREATED;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	static void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) callbacks.add(callback);
	}

	static void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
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
		state = newState;
		if (this != activeSession) return;
		for (StatusCallback c : new ArrayList<StatusCallback>(callbacks))
			c.call(this, newState, null);
	}
}
