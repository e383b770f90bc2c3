/*
 * Plain stand-in for Google Maps Android API v2
 * (com.google.android.gms.maps.model.BitmapDescriptorFactory): makes BitmapDescriptor stand-ins.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
