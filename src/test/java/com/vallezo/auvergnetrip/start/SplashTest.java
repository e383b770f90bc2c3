/*
 * Times the splash screen against the main looper clock. The next screen must start at 2000 ms
 * after creation and not at 1999, whether there is no user, an unreadable saved user, a replayed
 * queue, a pending download, an unreachable server or a refused login. created holds the uptime at
 * creation, and at(ms) advances the looper to that offset, so checks at 1999 and 2000 bracket the
 * delay exactly.
 */
package com.vallezo.auvergnetrip.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.elletor.utils.Utils;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.activities.Accueil;
import com.vallezo.auvergnetrip.activities.ActivityLogin;
import com.vallezo.auvergnetrip.activities.ActivityTuto;
import com.vallezo.auvergnetrip.activities.Splashscreen;
import com.vallezo.auvergnetrip.adapter.TutoAdapter;
import com.vallezo.auvergnetrip.model.ActionFavorite;
import com.vallezo.auvergnetrip.model.User;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashTest extends StartTestBase {

	/**
	 * Uptime in ms when the splash was last built; at measures its offsets from here.
	 */
	private long created;

	private Activity splash() {
		created = SystemClock.uptimeMillis();
		return Robolectric.buildActivity(Splashscreen.class).create().start().resume().get();
	}

	/**
	 * Idles for the time left until created + ms. For example, with created at 1000 and uptime now
	 * 1500, at(2000) idles 1500 ms to reach 3000.
	 */
	private void at(long ms) {
		after(created + ms - SystemClock.uptimeMillis());
	}

	// No saved user -> after 2 s ActivityLogin, plus ActivityTuto (5 pages, indicator, close) the first time only; an unreadable saved user counts as none
	@Test
	public void firstStartShowsLoginAndTutoOnce() throws Exception {
		Activity splash = splash();
		at(1999);
		assertNull(nextStartedActivity());
		at(2000);
		// The tutorial intent is started before the login one, so nextStartedActivity returns them
		// in that order.
		Intent tuto = nextStartedActivity();
		assertStarts(ActivityTuto.class, tuto);
		assertStarts(ActivityLogin.class, nextStartedActivity());
		assertTrue(splash.isFinishing());

		ActivityTuto t = Robolectric.buildActivity(ActivityTuto.class, tuto).setup().get();
		ViewPager pager = (ViewPager) t.findViewById(R.id.viewpager);
		assertEquals(5, pager.getAdapter().getCount());
		((CirclePageIndicator) t.findViewById(R.id.indicator)).setCurrentItem(4);
		// Runs the looper so the page change from the indicator reaches the pager.
		after(0);
		assertEquals(4, pager.getCurrentItem());
		ImageView image = (ImageView) ((TutoAdapter) pager.getAdapter()).getItem(4).getView().findViewById(R.id.imageViewTuto);
		assertEquals(R.drawable.tuto_5, shadowOf(image.getDrawable()).getCreatedFromResId());
		click(t, R.id.imageViewTutoCloseButton);
		assertTrue(t.isFinishing());

		// Bytes that are not a saved user go into appUser. The second start treats this as no user
		// and opens login, and no tutorial appears this time.
		app().openFileOutput("appUser", 0).write("?".getBytes());
		splash();
		at(2000);
		assertStarts(ActivityLogin.class, nextStartedActivity());
		assertNull(nextStartedActivity());
	}

	// Saved user logged in again, queued favourite change replayed, favourites downloaded, yet Accueil waits for the 2 s
	@Test
	public void savedUserOpensAccueilAfterTwoSeconds() throws Exception {
		userWithFavorites("1");
		forgetUser();
		// A queued add of favourite 2. Ending with two favourites shows it was replayed on top of
		// the saved 1.
		Utils.save(new ArrayList<>(Arrays.asList(new ActionFavorite("2", false))), "actionFavorites", app());
		splash();
		waitFor(() -> dm().getFavorites().size() == 2);
		assertNotNull(dm().getAppUser());
		at(1999);
		assertNull(nextStartedActivity());
		at(2000);
		assertStarts(Accueil.class, nextStartedActivity());
	}

	// After 2 s with the download still running the splash waits for it, then opens Accueil
	@Test
	public void timerWaitsForTheDownload() {
		userWithFavorites("1");
		forgetUser();
		splash();
		at(2000);
		// At 2000 ms nothing starts while the download is still running; awaitIntent then waits
		// for the later start.
		assertNull(nextStartedActivity());
		assertStarts(Accueil.class, awaitIntent());
		assertEquals("1", dm().getFavorites().get(0).getId());
	}

	// Server unreachable -> the saved user and its saved favourites are used -> Accueil
	@Test
	public void unreachableServerUsesSavedUser() throws Exception {
		userWithFavorites("1");
		String uid = dm().getAppUser().getUid();
		forgetUser();
		try (AutoCloseable backend = stopBackend()) {
			splash();
			at(2000);
			assertStarts(Accueil.class, awaitIntent());
		}
		assertEquals(uid, dm().getAppUser().getUid());
		assertEquals("1", dm().getFavorites().get(0).getId());
	}

	// A saved user the server refuses -> error dialog, then ActivityLogin at 2 s
	@Test
	public void refusedSavedUserGoesToLogin() throws Exception {
		signUp();
		User user = dm().getAppUser();
		// The saved copy carries a wrong password, so the server refuses the automatic login.
		user.setPassword("faux");
		Utils.save(user, "appUser", app());
		dm().setAppUser(null);
		splash();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		at(1999);
		assertNull(nextStartedActivity());
		at(2000);
		// After the refusal the splash acts as if there were no user: tutorial, then login, and
		// the user stays null.
		assertStarts(ActivityTuto.class, nextStartedActivity());
		assertStarts(ActivityLogin.class, nextStartedActivity());
		assertNull(dm().getAppUser());
	}
}
