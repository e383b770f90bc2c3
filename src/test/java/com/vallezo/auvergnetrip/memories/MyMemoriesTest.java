/*
 * Tests the My memories screen, which renders the user's memories as HTML in a WebView and handles
 * link taps through its WebViewClient. Each link kind is driven by calling
 * shouldOverrideUrlLoading directly: the share URL, the add-memory asset, an outside link, and
 * delete_ followed by an id. Confirming the delete removes the memory, after which the page
 * reloads without it.
 */
package com.vallezo.auvergnetrip.memories;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.vallezo.auvergnetrip.AppTestBase;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.activities.ActivityMyMemories;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.model.Memory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MyMemoriesTest extends AppTestBase {

	private WebView web;

	/**
	 * Returns the last HTML passed to loadDataWithBaseURL, that is, the page as currently
	 * rendered.
	 */
	private String page() {
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Simulates tapping a link. True means the screen handled the link instead of the WebView.
	 */
	private boolean follow(String url) {
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// The page holds my memories; share, add and external links; delete_ID confirmed reloads without it; the quit flag closes it at once.
	@Test
	public void showsSharesAndDeletesMyMemories() {
		Memory m = userWithMemory(x -> {});
		web = (WebView) Robolectric.buildActivity(ActivityMyMemories.class).setup().get().findViewById(R.id.webViewInfo);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// Drops the base URL plus seven more characters from the share URL to get the id used in
		// delete links.
		String id = m.getUrlShare().substring(Consts.BASE_URL.length() + 7);
		assertTrue(page().contains("<h1>Mes souvenirs</h1>"));
		assertTrue(page().contains("<h2 class=\"titre\">Au sommet</h2>"));
		assertTrue(page().contains("href=\"delete_" + id + "\""));
		assertTrue(follow(m.getUrlShare()));
		// Sharing opens a chooser around a send intent whose text ends with the share URL on its
		// own line.
		Intent chooser = nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + m.getUrlShare()));
		assertTrue(follow("file:///android_asset/AJOUTER_SOUVENIR"));
		assertEquals(".activities.ActivityMemoryChoosePlace", nextStartedActivity().getComponent().getShortClassName());
		// An outside link first asks whether to open the browser.
		assertTrue(follow("http://www.example.org/"));
		assertEquals("Ouvrir le navigateur ?", message());
		assertTrue(follow("file:///android_asset/delete_" + id));
		assertTrue(message().startsWith("Souhaitez-vous supprimer"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The reload is asynchronous, so the test waits until the memory's title is gone and then
		// checks for the empty-state text.
		waitFor(() -> !page().contains("Au sommet"));
		assertTrue(page().contains("pas encore de souvenir"));
		int dialogs = ShadowDialog.getShownDialogs().size();
		// With the quit flag set, a new screen finishes during setup and shows no further dialog.
		Consts.QUIT_APPLICATION = true;
		assertTrue(Robolectric.buildActivity(ActivityMyMemories.class).setup().get().isFinishing());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
