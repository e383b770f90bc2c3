/*
 * Form describing the place for a new memory: a name, a category from Consts.CATEGORIES_ADD_PLACE,
 * and an optional commune picked from the city names that DataManager loads. The add button
 * validates these in order. On success it wraps them in an OINear and starts ActivityAddMemory for
 * a result; when that returns RESULT_OK, this screen passes RESULT_OK back and finishes. The
 * current GPS fix decides whether an empty commune is accepted, which happens only inside a fixed
 * latitude and longitude box. Quit flag and analytics handling match the home screen.
 */
package com.vallezo.auvergnetrip.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.City;
import com.vallezo.auvergnetrip.model.OINear;
import com.vallezo.auvergnetrip.utils.GPSTracker;
import com.vallezo.auvergnetrip.widget.FontAutoCompleteTextView;
import com.vallezo.auvergnetrip.widget.FontEditText;
import com.vallezo.auvergnetrip.widget.FontTextView;
import com.elletor.utils.QuickAlert;

import java.util.ArrayList;

public class ActivityAddPlace extends SherlockActivity {

	private Context mContext;
	private FontEditText mEditTextName;
	private Spinner mSpinnerCategories;
	private FontAutoCompleteTextView mTextViewAddress;
	private FontTextView mTextViewAddPlace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_memory_add_place);

		mContext = this;

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.navbar_blank));
		View v = LayoutInflater.from(mContext).inflate(R.layout.navbar, null);
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		
		ImageView buttonBack = (ImageView) v
				.findViewById(R.id.imageViewNavBarIcon);
		FontTextView textView = (FontTextView) v
				.findViewById(R.id.textViewNavbarTitle);
		textView.setText("Mon souvenir");
		buttonBack.setImageResource(R.drawable.nav_back_button);
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		buttonBack.setOnClickListener(onClickListener);
		
		mEditTextName = (FontEditText) findViewById(R.id.editTextAddPlaceName);
		mTextViewAddress = (FontAutoCompleteTextView) findViewById(R.id.textViewAddPlaceCity);
		// Outside the box, or with no fix, a commune is required, so the hint is changed to ask
		// for one.
		if (!isLocationInArea())
			mTextViewAddress.setHint("Commune");
		mTextViewAddPlace = (FontTextView) findViewById(R.id.textViewAddPlace);
		
		mSpinnerCategories = (Spinner) findViewById(R.id.spinnerAddPlaceCategories);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.textview_spinner, Consts.CATEGORIES_ADD_PLACE);
		mSpinnerCategories.setAdapter(adapter);
		mSpinnerCategories.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the entry the add button rejects, so it is coloured differently
				// from real categories; getChildAt(0) is the spinner's displayed selection view.
				if (position == 0)
					((FontTextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#808080"));
				else
					((FontTextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#3e83c1"));
			}
		});

		// populateCities must run before getCities so that the list is filled; the autocomplete
		// suggestions are the cities' toString values, in list order.
		DataManager.getInstance(mContext).populateCities(mContext);
		final ArrayList<City> cities = DataManager.getInstance(mContext).getCities();
		String[] arrayCities = new String[cities.size()];
		for (int i = 0; i < cities.size(); i++)
			arrayCities[i] = cities.get(i).toString();
		ArrayAdapter<String> adapterCities = new ArrayAdapter<String>(this,
				R.layout.textview_spinner, arrayCities);
		mTextViewAddress.setAdapter(adapterCities);

		mTextViewAddPlace.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in order: a non-empty name, a category other than position 0,
				// then a commune that is either empty or found by getPositionOfCityWithName. The
				// first failed check shows its alert and stops.
				String name = mEditTextName.getText().toString();
				if (!name.equals("")) {
					if (mSpinnerCategories.getSelectedItemPosition() != 0) {
						String commune = mTextViewAddress.getText().toString();
						int positionCommune = DataManager.getInstance(mContext).getPositionOfCityWithName(commune);
						if (positionCommune != -1 || commune.equals("")) {
							Intent i = new Intent(mContext, ActivityAddMemory.class);
							OINear oinear = null;
							// A found commune is read by index from the cities list captured
							// above, so the returned position must follow that list's order.
							if (positionCommune != -1)
								oinear = new OINear("", name, cities.get(positionCommune), mSpinnerCategories.getSelectedItemPosition());
							else if (isLocationInArea()) {
								City city = new City();
								oinear = new OINear("", name, city, mSpinnerCategories.getSelectedItemPosition());
							}
							if (oinear != null) {
								i.putExtra(ActivityAddMemory.ARGUMENT_OINEAR, oinear);
								// ACTION_REQUEST_CLOSE is matched in onActivityResult so that a saved
								// memory also closes this screen.
								startActivityForResult(i, ActivityAddMemory.ACTION_REQUEST_CLOSE);
							}
							else
								new QuickAlert(mContext).createNeutralMessage("Attention",
									"Vous devez sasir une commune.");
						}
						else
							new QuickAlert(mContext).createNeutralMessage("Attention",
								"Aucune commune ne correspond.");
					}
					else
						new QuickAlert(mContext).createNeutralMessage("Attention",
								"Veuillez choisir une cat\u00e9gorie.");
				}
				else
					new QuickAlert(mContext).createNeutralMessage("Attention",
							"Veuillez saisir un nom.");
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.accueil, menu);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Both checks are needed: only a successful ActivityAddMemory started with the close
		// request code ends this screen. A cancel leaves the form open for edits.
		if (resultCode == RESULT_OK
				&& requestCode == ActivityAddMemory.ACTION_REQUEST_CLOSE) {
			setResult(RESULT_OK);
			finish();
		}

	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		Consts.handlingOptionMenu(mContext, item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Finishes when the shared quit flag is set, clearing it first so that only one screen
		// consumes it.
		if (Consts.QUIT_APPLICATION) {
			Consts.QUIT_APPLICATION = false;
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * The inequalities are strict, so a fix exactly on an edge, e.g. latitude 44.6, counts as
	 * outside, and a null location from GPSTracker gives false. For example, latitude 45.5 with
	 * longitude 3.0 is inside.
	 */
	private boolean isLocationInArea() {
		boolean result = false;
		Location loc = GPSTracker.getInstance(mContext).getLocation();
		if (loc != null) {
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
			if (latitude > 44.6 && latitude < 46.85 && longitude > 2.0 && longitude < 4.55)
				result = true;
		}
		return result;
	}
}
