package com.vallezo.auvergnetrip.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the device's last known position. The first call needs a context; later calls may pass
 * null.
 */
public class GPSTracker {

	/**
	 * Shared by all callers; the test base clears it by reflection under this name.
	 */
	private static GPSTracker mInstance = null;
	private LocationManager mLocationManager;

	private GPSTracker(Context context) {
		if (context != null) {
			mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
	}

	/**
	 * A tracker first built without a context is rebuilt as soon as a context is given.
	 */
	public static GPSTracker getInstance(Context context) {
		// A tracker that already has a LocationManager ignores any later context.
		if (mInstance == null || (mInstance.mLocationManager == null && context != null)) {
			mInstance = new GPSTracker(context);
		}
		return mInstance;
	}

	/**
	 * Last known GPS position, else the last known network position, else null.
	 */
	public Location getLocation() {
		if (mLocationManager == null) {
			return null;
		}
		try {
			// Only last known fixes are read and no update is requested, so both may be null on a
			// device that has not located itself.
			Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return location;
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			// Thrown by devices that lack the provider.
			return null;
		}
	}

	/**
	 * No location listener is registered, so there is nothing to remove.
	 */
	public void stopUsingGPS() {
	}
}
