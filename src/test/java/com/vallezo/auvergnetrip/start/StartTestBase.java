/*
 * Shared helpers for the start-screen tests: DataManager access, activity start, typing into
 * fields and clicking, plus waits that poll for a started intent or for a dialog with a given
 * title. click and after run the main looper, so the local effects of a click are visible when
 * they return.
 */
package com.vallezo.auvergnetrip.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.vallezo.auvergnetrip.AppTestBase;
import com.vallezo.auvergnetrip.data.DataManager;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

abstract class StartTestBase extends AppTestBase {

	static DataManager dm() {
		return DataManager.getInstance(app());
	}

	/**
	 * Clears the user and favourites in memory only, so a following start has to work from what
	 * was saved to files.
	 */
	static void forgetUser() {
		dm().setAppUser(null);
		dm().setFavorites(null);
	}

	static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		after(0);
	}

	static void after(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Polls nextStartedActivity through a one-element array, because a lambda cannot assign a
	 * local variable. The first non-null intent is returned.
	 */
	static Intent awaitIntent() {
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = nextStartedActivity()) != null);
		return i[0];
	}

	static void assertStarts(Class<?> type, Intent i) {
		assertEquals(type.getName(), i.getComponent().getClassName());
	}

	/**
	 * Waits for a dialog with this exact title, not just any dialog, since an older dialog may
	 * still be the latest one. The message is then asserted.
	 */
	static AlertDialog awaitDialog(String title, String message) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, String.valueOf(shadowOf(d).getMessage()));
		return d;
	}
}
