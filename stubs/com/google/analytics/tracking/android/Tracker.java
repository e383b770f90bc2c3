/*
 * Plain stand-in for Google Analytics v2 (com.google.analytics.tracking.android.Tracker): sendView
 * sends nothing; it only remembers the last view name and counts the views.
 */
package com.google.analytics.tracking.android;

public final class Tracker {

	private String mLastView;
	private int mViewCount;

	Tracker() {
	}

	public synchronized void sendView(String appScreen) {
		mLastView = appScreen;
		mViewCount++;
	}

	/** The last name given to sendView, null before any. (Stand-in only.) */
	public synchronized String getLastView() {
		return mLastView;
	}

	/** How many views were sent. (Stand-in only.) */
	public synchronized int getViewCount() {
		return mViewCount;
	}
}
