/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper (sign-in service, not rebuilt): keeps the
 * status callback on the active session while its owner lives, and hands login results to
 * that session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (callback != null) Session.addCallback(activity, callback);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		if (callback != null) Session.removeCallback(activity, callback);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) session.onActivityResult(activity, requestCode, resultCode, data);
	}
}
