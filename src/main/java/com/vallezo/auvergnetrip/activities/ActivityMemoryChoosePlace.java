/*
 * Lets the user pick the place a new memory is attached to: onCreate sets up the custom nav bar, a
 * search field, a map centred on the current position, and a list that is filled once the
 * nearby-places request calls back. Search text filters the list through the adapter. A footer row
 * opens the add-place screen, and a header row stands in for an empty list. Picking a place or
 * adding one starts a child screen under the same request code, and an OK result from either
 * closes this screen with OK too.
 */
package com.vallezo.auvergnetrip.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.adapter.ListOfOiNearsAdapter;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.OINear;
import com.vallezo.auvergnetrip.utils.GPSTracker;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;
import com.vallezo.auvergnetrip.widget.FontEditText;
import com.vallezo.auvergnetrip.widget.FontTextView;

import java.util.ArrayList;

/* Activity to choose a place when you add a memory.
 * 
 */
public class ActivityMemoryChoosePlace extends SherlockFragmentActivity {
	
	/**
	 * Set to this activity in onCreate so the anonymous listeners can pass it as a Context.
	 */
	private Context mContext;
	
	private ListView mListView;
	/**
	 * Holds at most the first 20 nearby places from DataManager, filled once in the load callback;
	 * clearing the search puts the adapter back on this list.
	 */
	private ArrayList<OINear> mOiNear;
	/**
	 * Null until the load callback runs; the text watcher returns early while it is null.
	 */
	private ListOfOiNearsAdapter mAdapter;
	
	/**
	 * Attached as a list header only while the adapter is empty; item clicks are ignored whenever
	 * it is attached.
	 */
	private View headerView;
	/**
	 * The add-place row: attached at creation, removed when the list loads, and attached again
	 * only while the search field holds text.
	 */
	private View footerView;
	
	private FontEditText mETextSearch;
	
	private GoogleMap mMap;
	
	/**
	 * Tracks whether footerView is attached so that typing more characters does not add it a
	 * second time.
	 */
	private boolean mFooterIsShown;
	
	private ProgressDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memory_choose_place);
		
		mContext = this;
		
		
		/* Nav Bar */ 
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_blank));
		
		View v = LayoutInflater.from(mContext).inflate(R.layout.navbar, null);
		
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		ImageView buttonBack = (ImageView) v.findViewById(R.id.imageViewNavBarIcon);
		FontTextView titleNavBar = (FontTextView) v.findViewById(R.id.textViewNavbarTitle);
		titleNavBar.setText("Mon souvenir");
		buttonBack.setImageResource(R.drawable.nav_back_button);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		/* LIST */
		mOiNear = new ArrayList<OINear>();
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		footerView = inflater.inflate(R.layout.footer_list_oi_near, null);
		/* Header View */
		headerView = inflater.inflate(R.layout.header_list_oi_near, null);
		
		mListView = (ListView) findViewById(R.id.listChoosePlace);
		// Added before any adapter is set, so the add-place row shows while the list loads; the
		// load callback removes it.
		mListView.addFooterView(footerView);
		
		/* EDIT TEXT */
		mETextSearch = (FontEditText) findViewById(R.id.editTextSearch);
		mETextSearch.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.picto_search),
				null, null, null);
	
		/* Text Watcher */
		mETextSearch.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty search text shows the footer and filters the adapter; empty text hides
				// the footer and restores the loaded list. Text restored before the list has
				// loaded is ignored.
				if (mAdapter == null)
					return;
				if(mETextSearch.getText().toString().length() > 0) {
					
					if (mFooterIsShown == false) {
						mListView.addFooterView(footerView);
					}
					
					mFooterIsShown = true;
					
					mAdapter.filter(mETextSearch.getText().toString().toLowerCase());
			
				} else {
					mListView.removeFooterView(footerView);
					
					mFooterIsShown = false;
					
					mAdapter.setData(mOiNear);		
				}
				
				// Checking the header count means the header is added or removed at most once: a
				// query matching nothing drops the count to 0 and adds it, and the next matching
				// query removes it again.
				if (mAdapter.getCount() == 0 && mListView.getHeaderViewsCount() == 0) {
					mListView.addHeaderView(headerView);
				} else if (mAdapter.getCount() != 0 && mListView.getHeaderViewsCount() == 1) {
					mListView.removeHeaderView(headerView);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
		
		/* Fragment Map */
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mMap = mapFragment.getMap();
		
		/* Map Setup */
		if (GPSTracker.getInstance(mContext).getLocation() != null) {
			Location loc = GPSTracker.getInstance(mContext).getLocation();
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(loc.getLatitude(), loc.getLongitude()), 9));
			
			mMap.addMarker(new MarkerOptions()
				.position(new LatLng(loc.getLatitude(), loc.getLongitude()))
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_position)));
		} else {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(45.783567, 3.087791), 7));
		}
		
		// The dialog stays up until the load callback runs or the screen is destroyed, which
		// both dismiss it.
		mDialog = ProgressDialog.show(mContext, getString(R.string.veuillez_patienter), getString(R.string.chargement_en_cours));
		
		AuvergneTripClient.getInstance().getOINear(mContext, new AuvergneTripClient.OnFinishClientListener() {
			public void onFinishClient(boolean response) {
				// Copies at most 20 entries: with 35 places loaded, i stops at 20; with 8, it
				// stops at 8.
				for (int i = 0; i < 20 && 
					i < DataManager.getInstance(mContext).getOiNear().size(); i ++) {
					mOiNear.add(DataManager.getInstance(mContext).getOiNear().get(i));
				}
				
				mAdapter = new ListOfOiNearsAdapter(mContext, mOiNear);
				mListView.setAdapter(mAdapter);
				
				// The search field is still empty when data arrives, so the footer is taken off at
				// that point.
				mListView.removeFooterView(footerView);
				
				if (mAdapter.getCount() == 0 && mListView.getHeaderViewsCount() == 0) {
					mListView.addHeaderView(headerView);
				} else if (mAdapter.getCount() != 0 && mListView.getHeaderViewsCount() == 1) {
					mListView.removeHeaderView(headerView);
				}
				
				if (mDialog != null) {
					mDialog.dismiss();
				}
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// When the header is attached the list has no places, so a click has nothing to
				// open.
				if (mListView.getHeaderViewsCount() == 0) {
					Intent i = new Intent(mContext, ActivityAddMemory.class);
					i.putExtra(ActivityAddMemory.ARGUMENT_OINEAR, mAdapter.getItem(position));
					// Both child screens use ACTION_REQUEST_CLOSE; onActivityResult checks that code
					// for either one.
					startActivityForResult(i, ActivityAddMemory.ACTION_REQUEST_CLOSE);
				}
			}
		});
		
		// The footer handles its own click and opens the add-place screen, which reports back
		// under the same request code as a picked place.
		footerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(mContext, ActivityAddPlace.class);
				startActivityForResult(i, ActivityAddMemory.ACTION_REQUEST_CLOSE);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.accueil, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Consts.handlingOptionMenu acts on the item, then the default handling still runs and its
		// result is returned.
		Consts.handlingOptionMenu(mContext, item);
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// An OK result from either child screen closes this one and passes OK on to the screen
		// that opened it.
		if (resultCode == RESULT_OK && requestCode == ActivityAddMemory.ACTION_REQUEST_CLOSE) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDialog.dismiss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The logout in ActivityMyAccount sets this flag; this screen clears it and closes when it
		// comes back to the front.
		if (Consts.QUIT_APPLICATION) {
			Consts.QUIT_APPLICATION = false;
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics covers the time this screen is visible.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
