/*
 * Part of the Google Play services stand-in (sign-in service, not rebuilt): the one local
 * Google account of the phone, and whether the app has picked it. Like Play services, the
 * pick outlives the app's process (kept in the app's shared preferences) until the app
 * clears its default account. The account's photo address is a setting of the same store
 * ("photo"), ending in its size like Google's.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class LocalAccount {
	public static final String NAME = "user@localhost";
	private static final String PREFS = "gms_stand_in";
	private static final String KEY = "account";

	private LocalAccount() {
	}

	public static boolean isSignedIn(Context context) {
		return NAME.equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null));
	}

	/** The account picker's answer: the local account. */
	public static void signIn(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, NAME).commit();
	}

	public static String photoURL(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("photo", "https://localhost/photo.jpg?sz=50");
	}

	public static void signOut(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).commit();
	}
}
