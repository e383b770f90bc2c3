/*
 * Tests the in-app web page screen, which loads its url extra and handles link clicks in its
 * WebViewClient. follow hands a url to shouldOverrideUrlLoading and returns whether the screen
 * took it over. loaded reads the last url the WebView was told to load, and next takes the next
 * started activity. open signs a user up only when none is logged in, so a test that already made
 * a user with favourites keeps that user.
 */
package com.vallezo.auvergnetrip.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.elletor.utils.Utils;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.activities.*;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.User;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InformationWebViewTest extends FavoritesBase {

	private InformationWebView activity;
	private WebView web;
	private String uid;

	private void open(String page) {
		if (DataManager.getInstance(app()).getAppUser() == null) {
			signUp();
		}
		// The uid is appended to the page url, so every expected url below ends with this user's
		// uid.
		uid = DataManager.getInstance(app()).getAppUser().getUid();
		Intent intent = new Intent(app(), InformationWebView.class).putExtra("url", Consts.SITE_URL + page + uid);
		activity = Robolectric.buildActivity(InformationWebView.class, intent).setup().get();
		web = activity.getWindow().findViewById(R.id.webViewInfo);
	}

	private boolean follow(String url) {
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Passing null skips the class check, for intents aimed at other apps such as the dialer or a
	 * browser.
	 */
	private Intent next(Class<?> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (type != null) {
			assertEquals(type.getName(), intent.getComponent().getClassName());
		}
		return intent;
	}

	@Test // Page loaded; share, add-memory, tutorial, phone, mail, browser and cancel links
	public void navigationLinks() {
		open("mes-favoris.html?uid=");
		assertEquals(Consts.SITE_URL + "mes-favoris.html?uid=" + uid, loaded());
		assertTrue(follow("share_souvenirs"));
		assertFalse(next(ActivityShareMemory.class).getBooleanExtra("argument_display_ignore_button", true));
		assertTrue(follow("AJOUTER_SOUVENIR"));
		next(ActivityMemoryChoosePlace.class);
		assertTrue(follow("start_tuto"));
		next(ActivityTuto.class);
		assertTrue(follow("https://maps.example.org/?q=Vulcania"));
		assertEquals("https://maps.example.org/?q=Vulcania", next(null).getDataString());
		// Phone, mail and outside links first ask for confirmation; clickPositive accepts it, and
		// only then is the started intent read.
		assertTrue(follow("callto:0473000001"));
		clickPositive();
		Intent dial = next(null);
		assertEquals(Intent.ACTION_DIAL + " tel:0473000001", dial.getAction() + " " + dial.getDataString());
		assertTrue(follow("mailto:office@example.org"));
		clickPositive();
		// The mail link starts a chooser, so the ACTION_SENDTO intent is read from the chooser's
		// EXTRA_INTENT.
		Intent mail = next(null).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO + " office@example.org", mail.getAction() + " " + mail.getData().getSchemeSpecificPart());
		assertTrue(follow("http://www.example.org/"));
		clickPositive();
		assertEquals(Intent.ACTION_VIEW + " http://www.example.org/", next(null).getAction() + " " + "http://www.example.org/");
		// A page of the site itself returns false, so the WebView loads it in place.
		assertFalse(follow(Consts.SITE_URL + "offre/2.html"));
		// setCanGoBack(true) lets the cancel link go back, and the shadow counts exactly one
		// goBack.
		shadowOf(web).setCanGoBack(true);
		assertTrue(follow(Consts.SITE_URL + "action_annuler"));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test // Account links load the user's pages, or tell there is no connection
	public void accountLinks() {
		open("menu/mon-compte-20-1.html?uid=");
		// Account links load into this WebView instead of starting screens, so loaded is checked
		// after each one.
		follow("MON_COMPTE");
		assertEquals(Consts.SITE_URL + "menu/mon-compte-20-1.html?uid=" + uid, loaded());
		follow("CGU");
		assertEquals(Consts.SITE_URL + "menu/mon-compte/conditions-d-utilisations-325-1.html?uid=" + uid, loaded());
		follow("mentions_legales");
		assertEquals("http://www.travel-app.example/mentions-legales?uid=" + uid, loaded());
		assertTrue(follow("REMOVE_ACCOUNT"));
		assertEquals(Consts.SITE_URL_REMOVE_ACCOUNT + "?uid=" + uid, loaded());
		// PARAM_CO instead starts a new InformationWebView whose url extra is the account-edit
		// page.
		follow("PARAM_CO");
		assertEquals(Consts.SITE_URL + "menu/mon-compte/modification-de-compte-326-1.html?uid=" + uid,
				next(InformationWebView.class).getStringExtra("url"));
		// With no active network, CGU leaves the last loaded page unchanged and shows a dialog
		// whose message starts with Aucune connexion.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		follow("CGU");
		assertEquals(Consts.SITE_URL_REMOVE_ACCOUNT + "?uid=" + uid, loaded());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Aucune connexion"));
	}

	@Test // DISCONNECT (confirmed) and compte_logout log out, open ActivityLogin and close the app
	public void logoutLinks() throws Exception {
		// Each pass ends logged out, so open signs a new user up for the next pass.
		for (String link : new String[] { "DISCONNECT", "compte_logout" }) {
			open("accueil.html?uid=");
			// The previous pass left this true, so it is reset to check that this link sets it
			// again.
			Consts.QUIT_APPLICATION = false;
			follow(link);
			// Only DISCONNECT asks for confirmation; the user stays logged in until the dialog is
			// accepted.
			if (link.equals("DISCONNECT")) {
				assertTrue(DataManager.getInstance(app()).getAppUser() != null);
				clickPositive();
			}
			next(ActivityLogin.class);
			assertNull(DataManager.getInstance(app()).getAppUser());
			// Checks that the saved copy on disk is gone, not only the user in memory.
			assertNull(Utils.load("appUser", app()));
			assertTrue(Consts.QUIT_APPLICATION);
			assertTrue(activity.isFinishing());
		}
	}

	@Test // add_/delete_favorite_ links reach the server and DataManager; action_fav syncs from the server
	public void favoriteLinksAndSyncMenu() {
		// This user already exists, so open keeps it and its favourite 1 instead of signing up
		// someone new.
		userWithFavorites("1");
		open("mes-favoris.html?uid=");
		// The screen takes over favourite links (true) and sends them to the server. waitFor runs
		// the looper until DataManager shows the result: 1 and 3, then 3 alone.
		assertTrue(follow(Consts.SITE_URL + "offre/add_favorite_3"));
		waitFor(() -> ids().equals(List.of("1", "3")));
		assertTrue(follow(Consts.SITE_URL + "offre/delete_favorite_1"));
		waitFor(() -> ids().equals(List.of("3")));
		// Emptying DataManager's list first shows that the action_fav item refills it from the
		// server.
		DataManager.getInstance(app()).setFavorites(null);
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.action_fav, 0, 0, "x"));
		waitFor(() -> ids().equals(List.of("3")));
	}

	@Test // The account-edit page's alert updates and saves the first name; leaving the page asks for it
	public void firstNameUpdate() throws Exception {
		open("menu/mon-compte/modification-de-compte-326-1.html?uid=");
		// The page's JavaScript alert carries the edited first name. The screen stores it in the
		// app user and in its saved copy, then finishes.
		shadowOf(web).getWebChromeClient().onJsAlert(web, loaded(), "Pierre", new JsResult(r -> {}));
		assertEquals("Pierre", DataManager.getInstance(app()).getAppUser().getFirstName());
		assertEquals("Pierre", ((User) Utils.load("appUser", app())).getFirstName());
		assertTrue(activity.isFinishing());
		// Back on this page asks the page for the firstname field, by loading a javascript: url
		// whose alert carries the value to onJsAlert.
		activity.onBackPressed();
		assertEquals("javascript:alert(document.getElementById('firstname').value)", loaded());
	}
}
