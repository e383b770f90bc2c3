/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.CameraUpdate): a
 * camera move made by CameraUpdateFactory, either a target and zoom or bounds with a size and
 * padding; its getters (stand-in only) let a caller read it back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;
	private final int mWidth, mHeight, mPadding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
		mWidth = width;
		mHeight = height;
		mPadding = padding;
	}

	/** The centre: the target of newLatLngZoom, the centre of the bounds of newLatLngBounds. */
	public LatLng getTarget() {
		return mTarget;
	}

	/** The zoom of newLatLngZoom; NaN for a bounds move. */
	public float getZoom() {
		return mZoom;
	}

	/** The bounds of newLatLngBounds; null for a target move. */
	public LatLngBounds getBounds() {
		return mBounds;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getPadding() {
		return mPadding;
	}
}
