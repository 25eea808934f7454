package com.brinezo.usaproactive2;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The phone's latest known position, from the GPS or the network provider, whichever fix is
 * newer. Without a fix (or without permission) both coordinates are 0.
 */
public class GPSTracker {
	private Location location;

	public GPSTracker(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) return;
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (location == null || l.getTime() > location.getTime())) location = l;
			} catch (SecurityException | IllegalArgumentException e) {
				Common.printToast("GPSTracker: " + provider + ": " + e);
			}
		}
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}
}
