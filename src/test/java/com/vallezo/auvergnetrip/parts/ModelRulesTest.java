/*
 * Checks model rules against live server answers. Each test signs up or logs in through the client
 * singleton and runs requests with call, asserting each returns true (or false for a refusal). It
 * then reads the results back from the DataManager singleton. The text and favorites helpers
 * render a list as "id distance, " items, so a single string comparison checks both the content
 * and the order.
 */
package com.vallezo.auvergnetrip.parts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;

import com.vallezo.auvergnetrip.AppTestBase;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.*;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;

import java.util.*;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ModelRulesTest extends AppTestBase {

	private static AuvergneTripClient client() {
		return AuvergneTripClient.getInstance();
	}

	private static DataManager data() {
		return DataManager.getInstance(app());
	}

	/**
	 * Appends each item's line followed by ", ", so the result keeps a trailing separator and the
	 * expected strings end with ", " too; an empty list gives an empty string.
	 */
	private static <T> String text(List<T> list, Function<T, String> line) {
		String text = "";
		for (T item : list) {
			text += line.apply(item) + ", ";
		}
		return text;
	}

	private static String favorites() {
		return text(data().getFavorites(), oi -> oi.getId() + " " + oi.getDistanceFormated());
	}

	// OINear and OI: distance text in m or whole km; order by distance with a fix, by title without
	@Test
	public void distanceTextAndOrder() {
		// The expected distances below are measured from this fix, so the OI sitting exactly on it
		// is listed first at 0 m.
		setLocation(45.77722, 3.08200);
		signUp();
		assertTrue(call(l -> client().getOINear(app(), l)));
		assertEquals("4 à 0 m, 8 à 235 m, 9 à 251 m, 1 à 404 m, 5 à 738 m, 2 à 9 km, 3 à 11 km, 6 à 14 km, 7 à 24 km, ",
				text(data().getOiNear(), oi -> oi.getId() + " " + oi.getDistanceFormated()));
		// The ids are sent in the order 6, 1, 8, 4. With a fix, the stored favourites come out
		// sorted by distance (4, 8, 1, 6), not in request order.
		assertTrue(call(l -> client().getFicheTrip(app(), new ArrayList<>(List.of("6", "1", "8", "4")), l)));
		assertEquals("4 à 0 m, 8 à 235 m, 1 à 404 m, 6 à 14 km, ", favorites());
		// Clearing the last known GPS location removes the fix, so the next fetch goes down the
		// no-location path.
		shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		assertTrue(call(l -> client().getFicheTrip(app(), new ArrayList<>(List.of("2")), l)));
		// Without a fix the order no longer follows distance. The newly added 2 shows 0 m,
		// although it was 9 km away above, while 1, 6, 4 and 8 keep the distances computed
		// earlier.
		assertEquals("1 à 404 m, 6 à 14 km, 4 à 0 m, 2 à 0 m, 8 à 235 m, ", favorites());
	}

	// User from a login answer: names, uid and outdoor memories count from the account
	@Test
	public void loginUser() throws Exception {
		String mail = signUp();
		String uid = data().getAppUser().getUid();
		// The memory has outdoor visibility, so once it is created, the next login answer should
		// report an outdoor count of 1.
		Memory memory = new Memory(new JSONObject("{'title':'T','description':'D','visibility':'outdoor','thematics':[],'photos':[]}"));
		data().setCurrentMemory(memory);
		assertTrue(call(l -> client().createMemory(app(), memory, false, false, l)));
		// A second login with the signed-up mail and password replaces the app user with one built
		// from the login answer, which is then compared field by field.
		assertTrue(call(l -> client().login(app(), mail, "secret", null, l)));
		User user = data().getAppUser();
		assertEquals(List.of(uid, "Jean", "Dupont", mail, 1), List.of(user.getUid(), user.getFirstName(), user.getLastName(), user.getLogin(), user.getNbMemoriesOutdoor()));
	}

	// ActionFavorite: the add and delete actions it writes are applied by the server
	@Test
	public void favoriteActions() {
		signUp();
		// The results show that false adds and true deletes: 3 and 5 are added, 3 is then removed,
		// and only 5 is left.
		assertTrue(call(l -> client().editFavorite(app(), l, new ActionFavorite("3", false), new ActionFavorite("5", false))));
		assertTrue(call(l -> client().editFavorite(app(), l, new ActionFavorite("3", true))));
		// Clearing the local list ensures the favourites checked below come from getFavorites and
		// not from earlier state.
		data().setFavorites(null);
		assertTrue(call(l -> client().getFavorites(app(), l)));
		assertEquals(1, data().getFavorites().size());
		assertEquals("5", data().getFavorites().get(0).getId());
	}

	// refused Facebook login: an unknown Facebook id asks to create an account first
	@Test
	public void refusedFacebookLogin() {
		// An empty mail, a null password and an unknown fbid make the call return false, and the
		// refusal surfaces as an alert dialog.
		assertFalse(call(l -> client().login(app(), "", null, "fb-unknown", l)));
		assertDialog("Attention", "Veuillez créer un compte avant de vous connecter avec votre identifiant Facebook");
	}

	/**
	 * Joins title and message with " / " so one assertion reports both. It reads the latest
	 * dialog, so no other dialog may be shown after the one expected.
	 */
	private static void assertDialog(String title, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title + " / " + message, shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
	}
}
