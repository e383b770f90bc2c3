/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.CameraUpdateFactory):
 * builds the CameraUpdate stand-ins the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	/**
	 * Ignores width, height and padding, unlike the real one, which fits the bounds to them.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return new CameraUpdate(bounds.getCenter(), Float.NaN);
	}
}
