/*
 * Tests the screen for choosing where a memory goes. It shows a map centred on the device position
 * or on a fixed fallback, and a list of nearby places that loads asynchronously, sorted by
 * distance and filtered by the search field. The list adapter is wrapped for header and footer
 * views, so row counts go through the wrapped adapter. A search with no match adds a header, and
 * the view after it opens the add-place screen. Tapping a place opens the add-memory screen with
 * it, and a recreation during loading is checked too.
 */
package com.vallezo.auvergnetrip.memories;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.vallezo.auvergnetrip.AppTestBase;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.activities.ActivityMemoryChoosePlace;
import com.vallezo.auvergnetrip.model.OINear;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ChoosePlaceTest extends AppTestBase {

	private ActivityMemoryChoosePlace a;
	private ListView list;

	/**
	 * Builds the activity and waits until the list has an adapter, which is set only after
	 * loading. It then returns the map from the map fragment so the camera and markers can be
	 * inspected.
	 */
	private GoogleMap start() {
		a = Robolectric.buildActivity(ActivityMemoryChoosePlace.class).setup().get();
		list = (ListView) a.findViewById(R.id.listChoosePlace);
		waitFor(() -> list.getAdapter() != null);
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * Counts places only, leaving out header and footer views.
	 */
	private int rows() {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	// Map on the user, places nearest first, search filter, empty header, footer and row.
	@Test
	public void listsPlacesNearTheUser() {
		setLocation(45.7772, 3.087);
		GoogleMap map = start();
		LatLng me = new LatLng(45.7772, 3.087);
		// With a position, the camera targets it at zoom 9 and the first marker sits on it.
		assertEquals(me, map.getCameraUpdate().getTarget());
		assertEquals(9f, map.getCameraUpdate().getZoom(), 0);
		assertEquals(me, map.getMarkerOptions().get(0).getPosition());
		// There are nine places, and each distance is at least the previous one.
		assertEquals(9, rows());
		for (int i = 1; i < 9; i++)
			assertTrue(((OINear) list.getItemAtPosition(i)).getDistance() >= ((OINear) list.getItemAtPosition(i - 1)).getDistance());
		TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.textViewListTitle);
		assertEquals("Restaurant Le Petit Volcan", title.getText().toString());
		EditText search = (EditText) a.findViewById(R.id.editTextSearch);
		// "PUY" leaves a single row, the place with id 2; "zzz" leaves none and adds the header.
		search.setText("PUY");
		assertEquals(1, rows());
		assertEquals("2", ((OINear) list.getItemAtPosition(0)).getId());
		search.setText("zzz");
		assertEquals(0, rows());
		assertEquals(1, list.getHeaderViewsCount());
		// With no match, the view after the header opens the add-place screen.
		list.getAdapter().getView(1, null, list).performClick();
		assertEquals(".activities.ActivityAddPlace", nextStartedActivity().getComponent().getShortClassName());
		search.setText("");
		assertEquals(0, list.getHeaderViewsCount());
		assertEquals(0, list.getFooterViewsCount());
		// Clearing the search removes the extra views, so position 0 is the nearest place, id 8.
		// That place is passed on to the add-memory screen.
		list.performItemClick(null, 0, 0);
		Intent i = nextStartedActivity();
		assertEquals(".activities.ActivityAddMemory", i.getComponent().getShortClassName());
		assertEquals("8", ((OINear) i.getSerializableExtra("argument_oinear")).getId());
	}

	// Recreated with a search typed while the list loads: no crash, the old loading dialog closed, the list loads.
	@Test
	public void recreatedWhileLoading() throws Exception {
		setLocation(45.7772, 3.087);
		ActivityController<ActivityMemoryChoosePlace> c;
		ListView old;
		// While the handle from answer(null) is open the list is still loading. The search is
		// typed and the activity recreated in that state, and only one loading dialog may still be
		// showing.
		try (AutoCloseable held = answer(null)) {
			c = Robolectric.buildActivity(ActivityMemoryChoosePlace.class).setup();
			old = (ListView) c.get().findViewById(R.id.listChoosePlace);
			((EditText) c.get().findViewById(R.id.editTextSearch)).setText("PUY");
			c.recreate();
			assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		}
		list = (ListView) c.get().findViewById(R.id.listChoosePlace);
		// The lists of both the old and the new activity must get adapters, so the load started
		// before recreation still completes without a crash.
		waitFor(() -> old.getAdapter() != null && list.getAdapter() != null);
	}

	// Without a position: the alert, the fallback camera, no marker, the empty header.
	@Test
	public void withoutPositionWarnsAndCentresOnAuvergne() {
		GoogleMap map = start();
		// With no position there is an alert about enabling settings, the camera sits on the fixed
		// point at zoom 7, and there is no marker.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("activer vos param"));
		assertEquals(new LatLng(45.783567, 3.087791), map.getCameraUpdate().getTarget());
		assertEquals(7f, map.getCameraUpdate().getZoom(), 0);
		assertTrue(map.getMarkerOptions().isEmpty());
		assertEquals(1, list.getHeaderViewsCount());
	}
}
