/*
 * Stand-in for Google Play services' ConnectionResult (sign-in service, not rebuilt).
 * The stand-in client fails to connect only while no account is picked (SIGN_IN_REQUIRED);
 * resolving that is the account picker: it picks the local account and answers the
 * activity's onActivityResult with RESULT_OK on the main thread.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return errorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(final Activity activity, final int requestCode) throws IntentSender.SendIntentException {
		if (!hasResolution()) throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
		LocalAccount.signIn(activity);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(activity, requestCode, Activity.RESULT_OK, null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + (errorCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : String.valueOf(errorCode)) + "}";
	}
}
