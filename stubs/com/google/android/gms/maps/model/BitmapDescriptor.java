/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.BitmapDescriptor):
 * only remembers the drawable resource id it was made from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/** The drawable given to BitmapDescriptorFactory.fromResource. (Stand-in only.) */
	public int getResourceId() {
		return mResourceId;
	}
}
