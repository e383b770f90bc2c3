/*
 * Helpers shared by the favourite tests. ids reads the favourite ids DataManager holds, in list
 * order. serverIds asks the client to reload the favourites from the server, waits for the answer,
 * then reads that same list. clickPositive confirms the latest dialog.
 */
package com.vallezo.auvergnetrip.favorites;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.vallezo.auvergnetrip.AppTestBase;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.OI;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

abstract class FavoritesBase extends AppTestBase {

	static AuvergneTripClient client() {
		return AuvergneTripClient.getInstance();
	}

	static List<String> ids() {
		List<String> ids = new ArrayList<>();
		for (OI oi : DataManager.getInstance(app()).getFavorites()) {
			ids.add(oi.getId());
		}
		return ids;
	}

	static List<String> serverIds() {
		call(done -> client().getFavorites(app(), done));
		return ids();
	}

	static void clickPositive() {
		// Idling runs what the confirmation posted to the main looper before the test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
