/*
 * Stand-in for the Facebook SDK's AppEventsLogger (app-event reporting, not rebuilt): notes
 * the app's activation in the log and sends nothing.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context) {
		Log.d(TAG, "activateApp " + context.getPackageName());
	}

	public static void deactivateApp(Context context) {
		Log.d(TAG, "deactivateApp " + context.getPackageName());
	}
}
