/*
 * Stand-in for Google Fit's OnDataPointListener (sign-in service, not rebuilt).
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;

public interface OnDataPointListener {
	void onDataPoint(DataPoint dataPoint);
}
