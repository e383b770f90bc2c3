/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Marker): a marker
 * added to the GoogleMap stand-in, made from its MarkerOptions.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final MarkerOptions mOptions;

	public Marker(MarkerOptions options) {
		mOptions = options;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}
}
