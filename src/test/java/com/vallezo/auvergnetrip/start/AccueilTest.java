/*
 * Drives the home screen Accueil and the account screen it opens. After each click it takes the
 * next started intent to check which activity a row, footer, tab, menu item or button starts. User
 * and favourites come from the DataManager singleton. The tests also check what is written to or
 * removed from app files when the activity is destroyed or the user logs out.
 */
package com.vallezo.auvergnetrip.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.elletor.utils.Utils;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.activities.Accueil;
import com.vallezo.auvergnetrip.activities.ActivityAllFavorites;
import com.vallezo.auvergnetrip.activities.ActivityDetailFavorite;
import com.vallezo.auvergnetrip.activities.ActivityLogin;
import com.vallezo.auvergnetrip.activities.ActivityMemoryChoosePlace;
import com.vallezo.auvergnetrip.activities.ActivityMyAccount;
import com.vallezo.auvergnetrip.activities.ActivityMyMemories;
import com.vallezo.auvergnetrip.activities.InformationWebView;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.model.OI;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccueilTest extends StartTestBase {

	// First favourites listed, row -> detail with its OI, footer -> all favourites, tabs -> choose place / my memories, saved on destroy
	@Test
	public void homeListsFavouritesAndOpensScreens() throws Exception {
		// Four favourites are created. The activity's own adapter counts 3, while the ListView's
		// adapter also has a view at position 3, which acts as the footer row.
		userWithFavorites("1", "2", "5", "8");
		ActivityController<Accueil> c = Robolectric.buildActivity(Accueil.class).setup();
		Accueil a = c.get();
		ListView list = a.getListView();
		assertEquals(3, a.getListAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.imageViewHomeWithoutFav).getVisibility());
		// Position 1 selects the second favourite, and the detail intent must carry that same OI
		// under argument_detail_favorite.
		list.performItemClick(null, 1, 0);
		Intent i = nextStartedActivity();
		assertStarts(ActivityDetailFavorite.class, i);
		assertEquals(dm().getFavorites().get(1), i.getSerializableExtra("argument_detail_favorite"));
		list.getAdapter().getView(3, null, list).performClick();
		assertStarts(ActivityAllFavorites.class, nextStartedActivity());
		click(a, R.id.layoutHomeTab1);
		assertStarts(ActivityMemoryChoosePlace.class, nextStartedActivity());
		click(a, R.id.layoutHomeTab2);
		assertStarts(ActivityMyMemories.class, nextStartedActivity());
		// Deleting the file first proves that the Favorites file read after destroy was written by
		// the pause, stop and destroy steps. It holds all four favourites, not just the three
		// shown.
		app().deleteFile("Favorites");
		c.pause().stop().destroy();
		assertEquals(4, ((List<OI>) Utils.load("Favorites", app())).size());
	}

	// Without favourites the image shows and opens the site; the outdoor-memories badge shows only a count above 0
	@Test
	public void noFavouritesImageAndMemoriesBadge() {
		signUp();
		ActivityController<Accueil> c = Robolectric.buildActivity(Accueil.class).setup();
		Accueil a = c.get();
		View image = a.findViewById(R.id.imageViewHomeWithoutFav);
		assertEquals(View.VISIBLE, image.getVisibility());
		image.performClick();
		Intent i = nextStartedActivity();
		assertStarts(InformationWebView.class, i);
		assertEquals(Consts.getSiteUrlOfCategory(a, 0), i.getStringExtra("url"));
		TextView badge = (TextView) a.findViewById(R.id.textViewHomeNumberMemories);
		assertEquals(View.GONE, badge.getVisibility());
		// The count is changed on the shared user, and the activity is paused and resumed so the
		// badge is refreshed. 0 hid it; 12 shows "12".
		dm().getAppUser().setNbMemoriesOutdoor(12);
		c.pause().resume();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("12", badge.getText().toString());
	}

	// Options menu (menu, favourites, account); account -> ActivityMyAccount: its pages, then a confirmed logout
	@Test
	public void menuOpensAccountWhoseLogoutIsConfirmed() {
		signUp();
		Accueil a = start(Accueil.class);
		MenuBuilder menu = new MenuBuilder(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		// Three items; the third, selected next, opens the account screen.
		assertEquals(3, menu.size());
		assertEquals(R.id.action_menu, menu.getItem(0).getItemId());
		assertEquals(R.id.action_fav, menu.getItem(1).getItemId());
		a.onOptionsItemSelected(menu.getItem(2));
		Intent i = nextStartedActivity();
		assertStarts(ActivityMyAccount.class, i);

		// The account activity is built from the captured intent, so it receives the same extras.
		ActivityMyAccount m = Robolectric.buildActivity(ActivityMyAccount.class, i).setup().get();
		String uid = dm().getAppUser().getUid();
		click(m, R.id.buttonMyAccountAccountSettings);
		// Account pages are SITE_URL plus a fixed path, with the user's uid as the query
		// parameter.
		assertEquals(Consts.SITE_URL + "menu/mon-compte/modification-de-compte-326-1.html?uid=" + uid,
				nextStartedActivity().getStringExtra("url"));
		click(m, R.id.buttonMyAccountTermsOfUse);
		i = nextStartedActivity();
		assertStarts(InformationWebView.class, i);
		assertEquals(Consts.SITE_URL + "menu/mon-compte/conditions-d-utilisations-325-1.html?uid=" + uid, i.getStringExtra("url"));
		click(m, R.id.buttonMyAccountNetworkSettings);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStartedActivity().getAction());
		// With no active network, the next page request starts nothing and shows the no-connection
		// dialog instead.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(m, R.id.buttonMyAccountTermsOfUse);
		assertNull(nextStartedActivity());
		awaitDialog("Attention", "Aucune connexion internet. Veuillez v\u00e9rifier votre connexion et r\u00e9essayer.");

		click(m, R.id.buttonMyAccountLogout);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The negative answer keeps the screen open and the user set.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		after(0);
		assertFalse(m.isFinishing());
		assertNotNull(dm().getAppUser());
		click(m, R.id.buttonMyAccountLogout);
		// Confirming logs out: the activity finishes, the user is cleared and its appUser file
		// removed, QUIT_APPLICATION is set, and ActivityLogin is started.
		awaitDialog("D\u00e9connection", "Souhaitez-vous vraiment vous d\u00e9connecter ?")
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		after(0);
		assertTrue(m.isFinishing());
		assertNull(dm().getAppUser());
		assertFalse(app().getFileStreamPath("appUser").exists());
		assertTrue(Consts.QUIT_APPLICATION);
		assertStarts(ActivityLogin.class, nextStartedActivity());
	}
}
