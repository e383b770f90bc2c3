/*
 * A list fragment whose view comes from the fragment_listview layout; it keeps the hosting
 * activity as its context once the view is created.
 */
package com.vallezo.auvergnetrip.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallezo.auvergnetrip.R;

public class FragmentListView extends ListFragment {

	/** DATA **/
	private Context mContext;

	/** INITIALISATION **/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the layout's own root layout parameters are not resolved
		// against the container.
		View mainView = inflater.inflate(R.layout.fragment_listview, null);
		mContext = getActivity();
		return mainView;
	}

}
