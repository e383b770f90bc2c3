/*
 * Plain stand-in for Google Analytics v2 (com.google.analytics.tracking.android.EasyTracker), which
 * cannot be had here: it sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public final class EasyTracker {

	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
