/*
 * Hosts single fragments and widgets in Robolectric activities and checks what they render. This
 * covers a list fragment's rows, a map fragment's markers and camera, the typeface picked by a
 * styled text view, and the dialogs built by AlertDialogManager. Work posted to the main looper is
 * drained with idle before views are read.
 */
package com.vallezo.auvergnetrip.parts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.vallezo.auvergnetrip.AppTestBase;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.fragments.FragmentListView;
import com.vallezo.auvergnetrip.fragments.FragmentMapView;
import com.vallezo.auvergnetrip.model.Memory;
import com.vallezo.auvergnetrip.push.AlertDialogManager;
import com.vallezo.auvergnetrip.widget.FontAutoCompleteTextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PartsTest extends AppTestBase {

	/**
	 * Builds and sets up an activity of the given type and adds the fragment into
	 * android.R.id.content. executePendingTransactions makes the fragment's views exist when this
	 * returns; commit alone would leave the transaction pending.
	 */
	private static <A extends FragmentActivity> A host(Class<A> type, Fragment fragment) {
		A activity = Robolectric.buildActivity(type).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity;
	}

	// FragmentListView in a FragmentActivity shows its adapter's rows
	@Test
	public void fragmentListView() {
		FragmentListView fragment = new FragmentListView();
		host(FragmentActivity.class, fragment);
		// The adapter is set only after the fragment is attached. Idling the looper next lets the
		// ListView lay out its rows; without it, getChildAt would find no child.
		fragment.setListAdapter(new ArrayAdapter<>(app(), android.R.layout.simple_list_item_1, new String[] { "Vulcania", "Lac d'Aydat" }));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = fragment.getListView();
		assertEquals("Lac d'Aydat", ((TextView) list.getChildAt(1)).getText().toString());
	}

	// FragmentMapView marks at most ten of the memories handed on and centres the camera on all of them
	@Test
	public void fragmentMapView() {
		ArrayList<Memory> memories = new ArrayList<>();
		// Twelve memories at latitudes 45.0, 45.1, up to 46.1, all at longitude 3.
		for (int i = 0; i < 12; i++) {
			Memory memory = new Memory();
			memory.setTitle("Souvenir " + i);
			memory.getLocation().setLatitude(45 + i * 0.1);
			memory.getLocation().setLongitude(3);
			memories.add(memory);
		}
		FragmentMapView fragment = new FragmentMapView();
		fragment.setMemories(memories);
		GoogleMap map = ((SupportMapFragment) host(SherlockFragmentActivity.class, fragment)
				.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Only the first ten memories get a marker, so the last marker, at index 9, is "Souvenir
		// 9".
		assertEquals(10, map.getMarkerOptions().size());
		assertEquals("Souvenir 9", map.getMarkerOptions().get(9).getTitle());
		// 45.55 is halfway between 45.0 and 46.1, the latitudes of the first and twelfth memories.
		// So the camera covers all twelve, not only the ten marked.
		assertEquals(45.55, map.getCameraUpdate().getTarget().latitude, 1e-9);
	}

	// FontAutoCompleteTextView takes the asset font of its style
	@Test
	public void fontAutoCompleteTextView() {
		assertEquals("fonts/Font-Regular.ttf", font(null));
		assertEquals("fonts/Font-Bold.ttf", font("bold"));
		assertEquals("fonts/Font-Italic.ttf", font("italic"));
	}

	/**
	 * Builds the view with an attribute set that holds only textStyle when a style is given. It
	 * then reads back the family name Robolectric records for the typeface, which here is the
	 * asset path.
	 */
	private static String font(String style) {
		var attrs = Robolectric.buildAttributeSet();
		if (style != null) {
			attrs.addAttribute(android.R.attr.textStyle, style);
		}
		return shadowOf(new FontAutoCompleteTextView(app(), attrs.build()).getTypeface()).getFontDescription().getFamilyName();
	}

	// showAlertDialog shows title, message, OK that closes it, and the icon of the status
	@Test
	public void alertDialogManager() {
		// Parallel arrays: status true expects the info icon, false the alert icon, and null no
		// icon (0).
		int[] icons = { android.R.drawable.ic_dialog_info, android.R.drawable.ic_dialog_alert, 0 };
		Boolean[] status = { true, false, null };
		for (int i = 0; i < 3; i++) {
			new AlertDialogManager().showAlertDialog(app(), "Titre", "Message", status[i]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(icons[i], shadowOf(dialog).getIconId());
			assertEquals("Titre Message", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
			// The looper is idled after clicking OK so that the dismissal has run before isShowing
			// is checked.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
	}
}
