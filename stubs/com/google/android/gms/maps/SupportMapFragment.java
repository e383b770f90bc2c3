/*
 * Plain stand-in for Google Maps Android API v2 (com.google.android.gms.maps.SupportMapFragment),
 * which cannot be had here: no tiles, no network. Its view is a plain light-coloured area, and
 * getMap() gives the one GoogleMap stand-in it keeps, which remembers the camera and the markers.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	/**
	 * Never null here, unlike the real one before its view exists.
	 */
	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout mapArea = new FrameLayout(getActivity());
		mapArea.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF)); // the light beige of an empty map
		return mapArea;
	}
}
