/*
 * Lists the user's favourites from DataManager in the list fragment of the layout, narrowed to one
 * category through a drop-down list of filters. Choosing a filter stores its position in
 * mCategorySelected and rebuilds the list through displayFavorites. onResume also calls
 * displayFavorites, so the list is read again from DataManager each time the screen comes back.
 * Each rebuild makes a new ListAdapter whose observer keeps the empty message in step with the row
 * count. The row click reads its OI from mAdapter, which is first set by the displayFavorites call
 * in onResume.
 */
package com.vallezo.auvergnetrip.activities;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.adapter.ListAdapter;
import com.vallezo.auvergnetrip.adapter.ListOfFiltersAdapter;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.fragments.FragmentListView;
import com.vallezo.auvergnetrip.model.OI;
import com.vallezo.auvergnetrip.widget.FontTextView;

import java.util.ArrayList;

/**
 * Every favourite, with its delete button, filtered by category (position 0 of the filters
 * shows them all). A row opens ActivityDetailFavorite.
 */
public class ActivityAllFavorites extends SherlockFragmentActivity {

	private Context mContext;

	private FragmentListView mFragmentList;
	private FontTextView mTextViewFilter;
	private ListView mListViewFilters;
	private FontTextView mTextViewEmpty;

	/**
	 * Replaced by each displayFavorites call; the row click listener, set once in onCreate, always
	 * reads from the current adapter.
	 */
	private ListAdapter mAdapter;
	/** Position in Consts.CATEGORIES of the category shown, 0 for all **/
	private int mCategorySelected = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_favorites);

		mContext = this;

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_blank));
		View v = LayoutInflater.from(mContext).inflate(R.layout.navbar, null);
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		ImageView buttonBack = (ImageView) v.findViewById(R.id.imageViewNavBarIcon);
		FontTextView textViewTitle = (FontTextView) v.findViewById(R.id.textViewNavbarTitle);
		textViewTitle.setText("Mes Favoris");
		buttonBack.setImageResource(R.drawable.nav_back_button);
		buttonBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTextViewEmpty = (FontTextView) findViewById(R.id.textViewAllFavoritesEmpty);

		// Filtre par catégorie : le texte ouvre ou ferme la liste des catégories
		mTextViewFilter = (FontTextView) findViewById(R.id.textViewAllFavoritesFilter);
		mListViewFilters = (ListView) findViewById(R.id.listViewAllFavoritesFilters);
		// Created with position 0; the filter text itself is only set by displayFavorites, first
		// called from onResume.
		mListViewFilters.setAdapter(new ListOfFiltersAdapter(mContext, mCategorySelected));
		mListViewFilters.setVisibility(View.GONE);
		mTextViewFilter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListViewFilters.getVisibility() == View.VISIBLE)
					mListViewFilters.setVisibility(View.GONE);
				else
					mListViewFilters.setVisibility(View.VISIBLE);
			}
		});
		mListViewFilters.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is used as is, both as a Consts.CATEGORIES index and as a
				// category id, so the filter rows must follow that order.
				selectCategory(position);
				mListViewFilters.setVisibility(View.GONE);
			}
		});

		// La liste des favoris est celle du fragment déclaré dans le layout
		mFragmentList = (FragmentListView) getSupportFragmentManager().findFragmentById(R.id.fragmentAllFavoritesList);
		mFragmentList.getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(mContext, ActivityDetailFavorite.class);
				// The position indexes mAdapter directly, the adapter displayFavorites set on this
				// same list.
				i.putExtra(ActivityDetailFavorite.ARGUMENT_DETAIL_FAVORITE, (OI) mAdapter.getItem(position));
				startActivity(i);
			}
		});
	}

	/**
	 * Shows only the favourites of the category at this position of Consts.CATEGORIES (all of
	 * them for 0) and marks it as selected in the filters.
	 */
	private void selectCategory(int position) {
		mCategorySelected = position;
		// Rebuilding the filter adapter is how it receives the new selection, as it only gets one
		// through its constructor.
		mListViewFilters.setAdapter(new ListOfFiltersAdapter(mContext, mCategorySelected));
		displayFavorites();
	}

	private void displayFavorites() {
		// For mCategorySelected 2 this shows "Catégorie : Hébergement"; for 0 it shows "Catégorie
		// : Toutes".
		mTextViewFilter.setText("Catégorie : " + Consts.CATEGORIES[mCategorySelected]);

		// Une copie de la liste : l'adapter retire lui-même la ligne supprimée, et DataManager
		// retire le favori de sa propre liste.
		ArrayList<OI> favorites = new ArrayList<OI>();
		// A null list from DataManager counts as no favourites and leaves the copy empty.
		ArrayList<OI> allFavorites = DataManager.getInstance(mContext).getFavorites();
		if (allFavorites != null) {
			for (OI favorite : allFavorites) {
				// Category 0 keeps every favourite; any other position keeps only the favourites
				// whose category id equals it, e.g. 3 keeps the Patrimoine ones.
				if (mCategorySelected == 0 || favorite.getIdCategory() == mCategorySelected)
					favorites.add(favorite);
			}
		}

		mAdapter = new ListAdapter(mContext, favorites, true);
		// The observer refreshes the empty message whenever the adapter reports a change, such as
		// a row removed by its delete button; each new adapter gets its own observer.
		mAdapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				updateEmptyText();
			}
		});
		mFragmentList.setListAdapter(mAdapter);
		// Called directly as well, because the observer only runs when the adapter reports a
		// change.
		updateEmptyText();
	}

	private void updateEmptyText() {
		// The message shows when there is no adapter yet or no row left.
		if (mAdapter == null || mAdapter.getCount() == 0)
			mTextViewEmpty.setVisibility(View.VISIBLE);
		else
			mTextViewEmpty.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.accueil, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// The shared helper handles the website, favourites and account items; super still runs
		// for every item.
		Consts.handlingOptionMenu(mContext, item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Les favoris peuvent avoir changé sur un autre écran
		displayFavorites();

		// When the flag is set, this screen clears it and closes.
		if (Consts.QUIT_APPLICATION) {
			Consts.QUIT_APPLICATION = false;
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with the analytics stop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance().activityStop(this);
	}
}
