/*
 * Shows a five-page swipeable tutorial of images with a dot indicator and a close button, and
 * reports the screen's start and stop to the analytics tracker. onCreate builds one FragmentTuto
 * per drawable through addFragment, hands the list to TutoAdapter on the ViewPager, and binds the
 * CirclePageIndicator to that pager.
 */
package com.vallezo.auvergnetrip.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.adapter.TutoAdapter;
import com.vallezo.auvergnetrip.fragments.FragmentTuto;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ActivityTuto extends SherlockFragmentActivity {

	private SharedPreferences prefs;
	private TutoAdapter adapter;
	private Context context;
	private ImageView mImageViewCloseButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuto);
		// Must be set before the addFragment calls, since addFragment instantiates each fragment
		// with this context.
		context = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<Fragment> fragments = new ArrayList<Fragment>();

		getSupportActionBar().hide();

		// Page order follows call order, so tuto_1 is the first page; each call adds one page and
		// one indicator dot.
		addFragment(R.drawable.tuto_1, fragments);
		addFragment(R.drawable.tuto_2, fragments);
		addFragment(R.drawable.tuto_3, fragments);
		addFragment(R.drawable.tuto_4, fragments);
		addFragment(R.drawable.tuto_5, fragments);

		this.adapter = new TutoAdapter(getSupportFragmentManager(), fragments);
		ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
		pager.setAdapter(adapter);
		// With five pages there are at most four others besides the current one, so a limit of 4
		// keeps every tutorial fragment alive and swiping never rebuilds one.
		pager.setOffscreenPageLimit(4);

		CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		titleIndicator.setViewPager(pager);

		mImageViewCloseButton = (ImageView) findViewById(R.id.imageViewTutoCloseButton);
		mImageViewCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void addFragment(int imageResourceId, List<Fragment> listFragment) {
		Bundle bundle = new Bundle();
		// The int is boxed to an Integer and stored under the key FragmentTuto defines, which that
		// fragment reads back from its arguments.
		bundle.putSerializable(FragmentTuto.ARGUMENT_IMAGE_RESOURCE, imageResourceId);
		// Going through instantiate with a bundle sets the ids as fragment arguments, which the
		// system keeps when it recreates the fragment.
		listFragment.add(SherlockFragment.instantiate(context, FragmentTuto.class.getName(), bundle));
	}

	// Dans la suite se trouve les méthode nécessaire pour le webservice google
	// Analytics
	@Override
	protected void onStart() {
		super.onStart();
		// activityStart here and activityStop in onStop must stay paired so the tracker sees
		// matching visit bounds.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
