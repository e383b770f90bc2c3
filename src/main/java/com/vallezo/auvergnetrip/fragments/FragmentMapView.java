package com.vallezo.auvergnetrip.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.model.Memory;

import java.util.ArrayList;

public class FragmentMapView extends SherlockFragment {

	/** GUI **/
	private GoogleMap mMap;

	/** DATA **/
	private Context mContext;
	private ArrayList<Memory> mMemories;

	/** INITIALISATION **/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(
				R.layout.activity_memory_choose_place, null);
		mContext = getActivity();

		// The map is looked up through this fragment's manager by id; if the layout does not
		// register R.id.map there, mapFragment is null and the next line throws.
		SupportMapFragment mapFragment = ((SupportMapFragment) getFragmentManager()
				.findFragmentById(R.id.map));
		mMap = mapFragment.getMap();

		// Adds nothing unless the host has handed the memories on with setMemories.
		initMarkers();

		return mainView;
	}

	/**
	 * The memories to mark; set by the host before the view is created, or followed by
	 * initMarkers.
	 */
	public void setMemories(ArrayList<Memory> memories) {
		mMemories = memories;
	}

	/** ACTIONS **/
	/**
	 * Center all overlays in the visible part of the screen
	 */
	private void centerOverlays() {
		// Skipped on an empty list because LatLngBounds.Builder.build() throws when nothing was
		// included.
		if (mMemories != null && mMemories.size() > 0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// Bounds cover every memory, including those past the tenth that got no marker.
			for (int k = 0; k < mMemories.size(); k++) {
				Location loc = mMemories.get(k).getLocation();
				builder.include(new LatLng(loc.getLatitude(), loc.getLongitude()));
			}

			// Uses the full screen size with a 50 pixel padding, since the map view may not be
			// laid out yet when this runs.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
					builder.build(),
					getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels, 50));
		}

	}

	/**
	 * Adds a marker for at most the first ten memories, then centers the map on them
	 */
	public void initMarkers() {
		if (mMemories != null) {
			// At most ten markers are placed, e.g. 25 memories give markers for indices 0 to 9.
			for (int i = 0; i < 10 && i < mMemories.size(); i++) {
				Memory memory = mMemories.get(i);
				mMap.addMarker(new MarkerOptions()
						.position(
								new LatLng(memory.getLocation().getLatitude(),
										memory.getLocation().getLongitude()))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.marker))
						.title(memory.getTitle()));
			}

			centerOverlays();
		}
	}
}
