/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.CameraUpdate): a
 * camera move made by CameraUpdateFactory, a target and a zoom; its getters (stand-in only) let a
 * caller read it back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	/** The centre: the target of newLatLngZoom, the centre of the bounds of newLatLngBounds. */
	public LatLng getTarget() {
		return mTarget;
	}

	/** The zoom of newLatLngZoom; NaN for a bounds move. */
	public float getZoom() {
		return mZoom;
	}
}
