package com.vallezo.auvergnetrip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.vallezo.auvergnetrip.R;

/**
 * One page of the tutorial: shows the drawable whose id is in the argument "imageResource"
 * (an Integer stored with putSerializable).
 */
public class FragmentTuto extends SherlockFragment {

	public static final String ARGUMENT_IMAGE_RESOURCE = "imageResource";

	/**
	 * One page per drawable; which image a page shows depends only on its arguments.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		View mainView = inflater.inflate(R.layout.fragment_tuto, container, false);

		ImageView imageView = (ImageView) mainView.findViewById(R.id.imageViewTuto);
		Bundle arguments = getArguments();
		// Without the argument, the ImageView keeps whatever the layout gives it.
		if (arguments != null && arguments.getSerializable(ARGUMENT_IMAGE_RESOURCE) != null)
			imageView.setImageResource((Integer) arguments.getSerializable(ARGUMENT_IMAGE_RESOURCE));

		return mainView;
	}
}
