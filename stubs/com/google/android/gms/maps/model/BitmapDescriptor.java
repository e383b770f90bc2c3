/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.BitmapDescriptor):
 * the icon of a marker, which the stand-in map does not draw.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
