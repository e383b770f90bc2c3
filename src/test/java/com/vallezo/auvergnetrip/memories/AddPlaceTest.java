/*
 * Tests the add-place form. Each tap on the add button checks the name, category and town, shows
 * an alert on the first failure and starts nothing. Otherwise it starts the next activity with an
 * OINear built from the form. With an empty town and a position set through setLocation inside the
 * area, the device position supplies the coordinates.
 */
package com.vallezo.auvergnetrip.memories;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallezo.auvergnetrip.AppTestBase;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.activities.ActivityAddPlace;
import com.vallezo.auvergnetrip.model.OINear;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddPlaceTest extends AppTestBase {

	private ActivityAddPlace a;

	/**
	 * Sets all three fields and taps add, so every call checks the whole form again.
	 */
	private void fill(String name, int category, String town) {
		((TextView) a.findViewById(R.id.editTextAddPlaceName)).setText(name);
		((Spinner) a.findViewById(R.id.spinnerAddPlaceCategories)).setSelection(category);
		((TextView) a.findViewById(R.id.textViewAddPlaceCity)).setText(town);
		a.findViewById(R.id.textViewAddPlace).performClick();
	}

	/**
	 * Checks the latest alert's text and that no activity was started, meaning the form was
	 * rejected.
	 */
	private void alert(String message) {
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(nextStartedActivity());
	}

	// With no position (outside the area): the four checks in order, then a known town gives its OINear.
	@Test
	public void checksTheFormThenAddsAMemoryAtTheTown() {
		a = Robolectric.buildActivity(ActivityAddPlace.class).setup().get();
		// The town list is ready once the screen starts, and its entry at index 3 is the known
		// town used below.
		assertEquals("Riom", ((AutoCompleteTextView) a.findViewById(R.id.textViewAddPlaceCity)).getAdapter().getItem(3));
		fill("", 2, "Riom");
		alert("Veuillez saisir un nom.");
		// Category index 0 counts as no choice.
		fill("Chez Paul", 0, "Riom");
		alert("Veuillez choisir une cat\u00e9gorie.");
		// "Rio", a prefix of a known town, is not accepted as a town.
		fill("Chez Paul", 2, "Rio");
		alert("Aucune commune ne correspond.");
		fill("Chez Paul", 2, "");
		alert("Vous devez sasir une commune.");
		fill("Chez Paul", 2, "Riom");
		OINear place = (OINear) nextStartedActivity().getSerializableExtra("argument_oinear");
		assertEquals("Chez Paul", place.getTitle());
		assertEquals("Riom", place.getCommune());
		// The coordinates come from the chosen town's entry, not from a device position.
		assertEquals(45.8936, place.getLatitude(), 1e-9);
		assertEquals(2, place.getIdCategory());
	}

	// Inside the area: an empty town places the new place at the device's position.
	@Test
	public void emptyTownInsideTheAreaUsesThePosition() {
		setLocation(45.7, 3.1);
		a = Robolectric.buildActivity(ActivityAddPlace.class).setup().get();
		// No town is given, so the OINear gets an empty town and the device position.
		fill("Chez Paul", 4, "");
		OINear place = (OINear) nextStartedActivity().getSerializableExtra("argument_oinear");
		assertEquals("", place.getCommune());
		assertEquals(45.7, place.getLatitude(), 1e-9);
		assertEquals(3.1, place.getLongitude(), 1e-9);
	}
}
