/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Marker): a marker
 * added to the GoogleMap stand-in.
 */
package com.google.android.gms.maps.model;

public final class Marker {
}
