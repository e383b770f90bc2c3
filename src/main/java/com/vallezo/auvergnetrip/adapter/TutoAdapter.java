package com.vallezo.auvergnetrip.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the tutorial: one page per fragment of the given list, in its order.
 */
public class TutoAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public TutoAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		// The list is held, not copied, so the pages and getCount follow later changes to it.
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
