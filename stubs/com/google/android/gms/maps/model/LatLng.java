/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.LatLng): a
 * latitude and a longitude in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Kept as given; the real one clamps latitude and wraps longitude.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LatLng && Double.compare(latitude, ((LatLng) o).latitude) == 0
				&& Double.compare(longitude, ((LatLng) o).longitude) == 0;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
