/*
 * Drives the all-favourites screen under Robolectric for a new user whose favourites were added
 * through the client: it deletes a row after confirming, filters by category, and opens a
 * favourite's detail screen. start must run first, because list and openRow read the activity it
 * builds. Each check of the server goes through serverIds, so it shows what the backend stored as
 * well as what DataManager holds.
 */
package com.vallezo.auvergnetrip.favorites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.activities.ActivityAllFavorites;
import com.vallezo.auvergnetrip.activities.ActivityDetailFavorite;
import com.vallezo.auvergnetrip.model.OI;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class AllFavoritesTest extends FavoritesBase {

	private ActivityAllFavorites activity;

	/**
	 * Idling first lets work posted to the main looper, such as a server answer that refreshes the
	 * adapter, finish before the list is read.
	 */
	private ListView list() {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getWindow().findViewById(android.R.id.list);
	}

	/**
	 * The same position serves as child index and adapter position, which holds only while the
	 * first row is on screen; returns the intent the click started.
	 */
	private Intent openRow(int position) {
		ListView list = list();
		list.performItemClick(list.getChildAt(position), position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String text(ActivityDetailFavorite detail, int id) {
		return ((TextView) detail.getWindow().findViewById(id)).getText().toString();
	}

	/**
	 * call inside userWithFavorites waits for the client's answer, so the activity is built only
	 * after the additions have been answered.
	 */
	private void start(String... ids) {
		userWithFavorites(ids);
		activity = Robolectric.buildActivity(ActivityAllFavorites.class).setup().get();
	}

	@Test // Delete button, confirmed, removes the row and the favourite from DataManager and the server
	public void deleteButtonRemovesFavorite() {
		start("1", "2", "8");
		// Rows keep the sorted order of ids 1, 2 and 8, so deleting row 1 removes id 2 and moves
		// id 8, the restaurant, to position 1.
		ListView list = list();
		assertEquals(3, list.getAdapter().getCount());
		list.getChildAt(1).findViewById(R.id.imageViewItemListDelFavorite).performClick();
		clickPositive();
		// The row disappears only once the deletion is answered, so the looper is run until the
		// count drops.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Restaurant Le Petit Volcan", ((OI) list.getAdapter().getItem(1)).getTitle());
		assertEquals(List.of("1", "8"), ids());
		assertEquals(List.of("1", "8"), serverIds());
	}

	@Test // Category filter shows only its favourites, position 0 all, none -> empty text; a row opens its favourite
	public void filterThenRowOpensFilteredFavorite() {
		start("1", "2", "5", "8");
		TextView filter = activity.getWindow().findViewById(R.id.textViewAllFavoritesFilter);
		ListView filters = activity.getWindow().findViewById(R.id.listViewAllFavoritesFilters);
		filter.performClick();
		assertEquals(View.VISIBLE, filters.getVisibility());
		// Among ids 1, 2, 5 and 8, filter position 4 (Nature) holds only id 2. Position 5 holds
		// none of them, and position 0 shows all four again.
		filters.performItemClick(null, 4, 4);
		assertEquals(View.GONE, filters.getVisibility());
		assertEquals("Catégorie : Nature", filter.getText().toString());
		assertEquals(1, list().getAdapter().getCount());
		// Row 0 of the filtered list must open id 2, not the first favourite of the unfiltered
		// list.
		Intent detail = openRow(0);
		assertEquals(ActivityDetailFavorite.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", ((OI) detail.getSerializableExtra("argument_detail_favorite")).getId());
		filters.performItemClick(null, 5, 5);
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewAllFavoritesEmpty).getVisibility());
		filters.performItemClick(null, 0, 0);
		assertEquals(4, list().getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.textViewAllFavoritesEmpty).getVisibility());
	}

	@Test // The detail screen opened from a row shows title, town, phone and content_html
	public void detailShowsFavorite() {
		start("2");
		// The detail screen is built from the intent the row started, so it shows exactly the OI
		// passed in argument_detail_favorite.
		ActivityDetailFavorite detail = Robolectric.buildActivity(ActivityDetailFavorite.class, openRow(0)).setup().get();
		assertEquals("Puy de Dôme", text(detail, R.id.textViewDetailFavoriteTitle));
		assertEquals("Orcines", text(detail, R.id.textViewDetailFavoriteCommune));
		assertEquals("04 73 00 00 02", text(detail, R.id.textViewDetailFavoritePhone));
		ShadowWebView web = shadowOf((WebView) detail.getWindow().findViewById(R.id.webViewDetailFavorite));
		// Robolectric's WebView does not render, so the HTML is checked as the data last given to
		// loadDataWithBaseURL.
		assertEquals("<p>Volcan emblématique de la chaîne des Puys, panorama au sommet.</p>", web.getLastLoadDataWithBaseURL().data);
	}
}
