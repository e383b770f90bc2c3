/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.GoogleMap): draws
 * nothing; it keeps the last camera move and every marker added, so a caller can read them back
 * with getCameraUpdate() and getMarkerOptions().
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	private CameraUpdate mCameraUpdate;
	private final List<MarkerOptions> mMarkerOptions = new ArrayList<MarkerOptions>();

	public void moveCamera(CameraUpdate update) {
		mCameraUpdate = update;
	}

	public Marker addMarker(MarkerOptions options) {
		mMarkerOptions.add(options);
		return new Marker();
	}

	/** The last camera move, null before any. (Stand-in only.) */
	public CameraUpdate getCameraUpdate() {
		return mCameraUpdate;
	}

	/** The options of every marker added, in order. (Stand-in only.) */
	public List<MarkerOptions> getMarkerOptions() {
		return Collections.unmodifiableList(mMarkerOptions);
	}
}
