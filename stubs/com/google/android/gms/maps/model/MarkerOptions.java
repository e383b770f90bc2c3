/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.MarkerOptions):
 * position, anchor, icon and title of a marker, with their getters.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng mPosition;
	private float mAnchorU = 0.5f, mAnchorV = 1f;
	private BitmapDescriptor mIcon;
	private String mTitle;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		mAnchorU = u;
		mAnchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public float getAnchorU() {
		return mAnchorU;
	}

	public float getAnchorV() {
		return mAnchorV;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public String getTitle() {
		return mTitle;
	}
}
