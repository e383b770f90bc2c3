/*
 * Plain stand-in for Google Analytics v2 (com.google.analytics.tracking.android.Tracker): sendView
 * sends nothing.
 */
package com.google.analytics.tracking.android;

public final class Tracker {

	Tracker() {
	}

	public void sendView(String appScreen) {
	}
}
