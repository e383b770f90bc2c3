/*
 * Plain stand-in for Google Analytics v2 (com.google.analytics.tracking.android.EasyTracker), which
 * cannot be had here: sends nothing anywhere. It counts the activities started and not yet stopped
 * and hands out one Tracker stand-in that remembers the views sent.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public final class EasyTracker {

	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();
	private int mActivitiesStarted;

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	/** Nothing to set up here (the real one reads its settings from the context). */
	public void setContext(Context context) {
	}

	public synchronized void activityStart(Activity activity) {
		mActivitiesStarted++;
	}

	public synchronized void activityStop(Activity activity) {
		mActivitiesStarted = Math.max(0, mActivitiesStarted - 1);
	}

	/** Activities started and not yet stopped. (Stand-in only.) */
	public synchronized int getActivitiesStarted() {
		return mActivitiesStarted;
	}
}
