/*
 * Shows one favourite OI read from the intent extras and closes at once when none is passed. After
 * that check, onCreate fills the title, town, phone and HTML views. The phone row appears only
 * when the favourite has a phone. The screen also closes when resumed with Consts.QUIT_APPLICATION
 * set.
 */
package com.vallezo.auvergnetrip.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.model.OI;
import com.vallezo.auvergnetrip.widget.FontTextView;

/**
 * Detail of one favourite, passed as the extra "argument_detail_favorite": its title, town,
 * phone and its HTML content in a WebView.
 */
public class ActivityDetailFavorite extends SherlockActivity {

	/**
	 * ActivityAllFavorites puts the OI under this key; it is read back with getSerializable, so
	 * the OI must be Serializable.
	 */
	public static final String ARGUMENT_DETAIL_FAVORITE = "argument_detail_favorite";

	private Context mContext;
	private OI mFavorite;

	private FontTextView mTextViewTitle;
	private FontTextView mTextViewCommune;
	private FontTextView mTextViewPhone;
	private WebView mWebViewContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_favorite);

		mContext = this;

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_blank));
		View v = LayoutInflater.from(mContext).inflate(R.layout.navbar, null);
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		ImageView buttonBack = (ImageView) v.findViewById(R.id.imageViewNavBarIcon);
		FontTextView textViewNavbarTitle = (FontTextView) v.findViewById(R.id.textViewNavbarTitle);
		textViewNavbarTitle.setText("Mes Favoris");
		buttonBack.setImageResource(R.drawable.nav_back_button);
		buttonBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTextViewTitle = (FontTextView) findViewById(R.id.textViewDetailFavoriteTitle);
		mTextViewCommune = (FontTextView) findViewById(R.id.textViewDetailFavoriteCommune);
		mTextViewPhone = (FontTextView) findViewById(R.id.textViewDetailFavoritePhone);
		mWebViewContent = (WebView) findViewById(R.id.webViewDetailFavorite);

		Bundle extras = getIntent().getExtras();
		// Without extras, mFavorite stays null and the check below closes the screen.
		if (extras != null)
			mFavorite = (OI) extras.getSerializable(ARGUMENT_DETAIL_FAVORITE);

		// Sans favori il n'y a rien à afficher
		if (mFavorite == null) {
			finish();
			// The return stops onCreate before any field of the missing favourite is read.
			return;
		}

		mTextViewTitle.setText(mFavorite.getTitle());
		mTextViewCommune.setText(mFavorite.getCommune());

		String phone = mFavorite.getPhone();
		// A null or empty phone hides the row instead of leaving a blank line.
		if (phone == null || phone.equals("")) {
			mTextViewPhone.setVisibility(View.GONE);
		} else {
			mTextViewPhone.setVisibility(View.VISIBLE);
			mTextViewPhone.setText(phone);
		}

		String content = mFavorite.getContentHtml();
		// A null content is replaced by an empty string, so the WebView shows an empty page.
		if (content == null)
			content = "";
		// With SITE_URL as base, relative links and images in the HTML resolve against the site;
		// no history URL is given.
		mWebViewContent.loadDataWithBaseURL(Consts.SITE_URL, content, "text/html", "UTF-8", null);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.accueil, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// The shared helper handles the website, favourites and account items before super runs.
		Consts.handlingOptionMenu(mContext, item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Consts.QUIT_APPLICATION) {
			// When the flag is set, this screen clears it and closes.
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
