/*
 * Stand-in for Google Fit's status codes (sign-in service, not rebuilt). A negative code is a
 * success (see Status).
 */
package com.google.android.gms.fitness;

public final class FitnessStatusCodes {
	public static final int SUCCESS_ALREADY_SUBSCRIBED = -5001;

	private FitnessStatusCodes() {
	}
}
