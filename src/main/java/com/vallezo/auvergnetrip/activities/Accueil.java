/*
 * Home screen that lists the home favorites from DataManager, shows a placeholder image when there
 * are no favorites at all, and shows a badge with the user's count of outdoor memories. The list
 * footer and two tabs open other screens; the tabs and the placeholder do so only when Utils
 * reports a network, and show an error dialog otherwise. onResume rebuilds the adapter, badge and
 * placeholder each time the screen comes back. A back press sets the shared
 * Consts.QUIT_APPLICATION flag, and this screen and ActivityAddPlace each clear it and finish in
 * onResume when they find it set. onDestroy stops GPS tracking and saves the favorites.
 */
package com.vallezo.auvergnetrip.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.adapter.ListAdapter;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.OI;
import com.vallezo.auvergnetrip.model.User;
import com.vallezo.auvergnetrip.utils.GPSTracker;
import com.elletor.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class Accueil extends SherlockListActivity {

	private Context mContext;
	private ImageView mIVNumberMemories;
	private TextView mTVNumberMemories;
	private RelativeLayout mLayoutTab1;
	private RelativeLayout mLayoutTab2;
	private ImageView mIVTab1;
	private LinearLayout mLinearLayoutTab2;
	private ImageView mIVWithoutFav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_accueil);

		mContext = this;

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_blank));
		View v = LayoutInflater.from(mContext).inflate(R.layout.navbar_home, null);
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setDisplayShowHomeEnabled(false); 
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 
		
		// Footer list
		View footer_view = LayoutInflater.from(mContext).inflate(R.layout.footer_list_all_favorites, null);
		getListView().addFooterView(footer_view);
		footer_view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, ActivityAllFavorites.class);
				startActivity(i);
			}
		});
		
		// My memories
		mIVNumberMemories = (ImageView) findViewById(R.id.imageViewHomeNumberMemories);
		mTVNumberMemories = (TextView) findViewById(R.id.textViewHomeNumberMemories);
		mIVTab1 = (ImageView) findViewById(R.id.imageViewHomeTab1);
		mLayoutTab1 = (RelativeLayout) findViewById(R.id.layoutHomeTab1);
		mLayoutTab2 = (RelativeLayout) findViewById(R.id.layoutHomeTab2);
		mLinearLayoutTab2 = (LinearLayout) findViewById(R.id.linearLayoutHomeTab2);
		// The 500 ms delay lets layout run first, because getWidth and getHeight return 0 before
		// then. The task sizes the second tab's inner layout to the first tab's image width, then
		// reruns checkMemoriesOutdoor, whose margins depend on the badge image size and would be 0
		// if computed only in the earlier onResume call.
		new Handler().postDelayed(new Runnable() {
	        public void run() {
	        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLinearLayoutTab2.getLayoutParams();
	        	params.width = mIVTab1.getWidth();
	        	mLinearLayoutTab2.setLayoutParams(params);

				checkMemoriesOutdoor();
	        }
	    }, 500);
		
		mIVWithoutFav = (ImageView) findViewById(R.id.imageViewHomeWithoutFav);
		ArrayList<OI> ois = DataManager.getInstance(mContext).getFavorites();
		// This only shows the placeholder; hiding it when favorites exist is left to onResume,
		// which always runs after onCreate.
		if (ois == null || ois.size() == 0)
			mIVWithoutFav.setVisibility(ImageView.VISIBLE);
		mIVWithoutFav.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Utils.isNetworkAvailable(mContext)) {
					Intent i = new Intent(mContext, InformationWebView.class);
					i.putExtra(InformationWebView.ARGUMENT_URL, Consts.getSiteUrlOfCategory(mContext, 0));
					startActivity(i);
				}
				else
					Consts.launchInternetErrorDialog(mContext);
			}
		});
		
		mLayoutTab1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Utils.isNetworkAvailable(mContext)) {
					Intent i = new Intent(mContext, ActivityMemoryChoosePlace.class);
					startActivity(i);
				}
				else
					Consts.launchInternetErrorDialog(mContext);
			}
		});
		
		mLayoutTab2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Utils.isNetworkAvailable(mContext)) {
					Intent i = new Intent(mContext, ActivityMyMemories.class);
					startActivity(i);
				}
				else
					Consts.launchInternetErrorDialog(mContext);
			}
		});
	}
	
	/**
	 * The top margin for the count text scales with the badge height using integer math, e.g. a
	 * height of 144 gives 1440 / 72 = 20.
	 */
	private int getMarginTop(int height) {
		return height * 10 / 72;
	}
	
	/**
	 * Single-digit counts (value below 10) get twice the right margin of longer counts. With a
	 * width of 134, a count of 7 gives 1608 / 67 = 24 and a count of 12 gives 804 / 67 = 12.
	 */
	private int getMarginRight(int width, int value) {
		if (value < 10)
			return width * 12 / 67;
		else
			return width * 6 / 67;
	}
	
	/**
	 * A null app user counts as zero memories, so the badge switches to its off image and the text
	 * is hidden. A positive count shows the text, with margins computed from the badge's current
	 * size.
	 */
	private void checkMemoriesOutdoor() {
		User appUser = DataManager.getInstance(mContext).getAppUser();
		int nbMemoriesOutdoor = 0;
		if (appUser != null)
			nbMemoriesOutdoor = appUser.getNbMemoriesOutdoor();
		if (nbMemoriesOutdoor > 0) {
			mTVNumberMemories.setVisibility(TextView.VISIBLE);
			mIVNumberMemories.setImageResource(R.drawable.picto_number_memories);
			
			RelativeLayout.LayoutParams tVParams = (RelativeLayout.LayoutParams) mTVNumberMemories.getLayoutParams();  
			tVParams.setMargins(0, getMarginTop(mIVNumberMemories.getHeight()), getMarginRight(mIVNumberMemories.getWidth(), nbMemoriesOutdoor), 0);
			mTVNumberMemories.setText(Integer.toString(nbMemoriesOutdoor));
		}
		else {
			mTVNumberMemories.setVisibility(TextView.GONE);
			mIVNumberMemories.setImageResource(R.drawable.picto_number_memories_off);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent i = new Intent(mContext, ActivityDetailFavorite.class);
		// The position indexes the adapter set in onResume, so the extra is the OI shown in that
		// row.
		i.putExtra(ActivityDetailFavorite.ARGUMENT_DETAIL_FAVORITE, (OI) getListAdapter().getItem(position));
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.accueil, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		Consts.handlingOptionMenu(mContext, item);
		return super.onOptionsItemSelected(item);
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
	
	@Override
	protected void onResume() {
		super.onResume();

		checkMemoriesOutdoor();

		// A new adapter is built on every resume so that favorites changed on other screens appear
		// when returning here.
		setListAdapter(new ListAdapter(mContext, DataManager.getInstance(mContext).getFavoritesHome(), false));

		ArrayList<OI> ois = DataManager.getInstance(mContext).getFavorites();
		if (ois == null || ois.size() == 0)
			mIVWithoutFav.setVisibility(ImageView.VISIBLE);
		else
			mIVWithoutFav.setVisibility(ImageView.GONE);
		
		// Consumes the quit flag set by a back press, then finishes this screen as well.
		if (Consts.QUIT_APPLICATION) {
			Consts.QUIT_APPLICATION = false;
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// The flag is set after super, which already finishes this activity; the next activity to
		// resume reads it.
		Consts.QUIT_APPLICATION = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the shared GPSTracker, then writes the favorites list under the name Favorites; a
		// failed write is only printed, not reported to the user.
		GPSTracker.getInstance(mContext).stopUsingGPS();
		
		try {
			Utils.save(DataManager.getInstance(mContext).getFavorites(), "Favorites", mContext);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
