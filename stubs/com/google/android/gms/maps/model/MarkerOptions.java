/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.MarkerOptions):
 * position and title of a marker, with their getters (anchor and icon are not kept).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng mPosition;
	private String mTitle;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}
}
