/*
 * Stand-in for Google Fit's activity names (sign-in service, not rebuilt).
 */
package com.google.android.gms.fitness;

public final class FitnessActivities {
	public static final String SLEEP = "sleep";
	public static final String SLEEP_LIGHT = "sleep.light";
	public static final String SLEEP_DEEP = "sleep.deep";
	public static final String SLEEP_AWAKE = "sleep.awake";

	private FitnessActivities() {
	}
}
