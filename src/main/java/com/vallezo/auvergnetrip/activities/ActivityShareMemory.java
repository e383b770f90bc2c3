/*
 * Lets the user start adding a memory, from a screen that the caller can also allow to be
 * dismissed with "Ignorer". Adding opens ActivityMemoryChoosePlace for a result, and only with a
 * network connection. A RESULT_OK from that screen makes this one answer RESULT_OK and close as
 * well. The back arrow closes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.vallezo.auvergnetrip.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.widget.FontTextView;
import com.elletor.utils.Utils;

/**
 * Invites the user to share memories, with a button to add one. With the boolean extra
 * "argument_display_ignore_button" an "Ignorer" button ends this screen with RESULT_OK (what
 * ActivityAddMemory waits for with ACTION_REQUEST_CLOSE).
 */
public class ActivityShareMemory extends SherlockActivity {

	public static final String ARGUMENT_DISPLAY_IGNORE_BUTTON = "argument_display_ignore_button";
	/**
	 * Request code that onActivityResult checks to recognise the answer of
	 * ActivityMemoryChoosePlace.
	 */
	private static final int ACTION_REQUEST_ADD_MEMORY = 300;

	private Context mContext;
	private FontTextView mTextViewAddMemory;
	private FontTextView mTextViewIgnore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_memory);

		mContext = this;

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_blank));
		View v = LayoutInflater.from(mContext).inflate(R.layout.navbar, null);
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		ImageView buttonBack = (ImageView) v.findViewById(R.id.imageViewNavBarIcon);
		FontTextView textViewTitle = (FontTextView) v.findViewById(R.id.textViewNavbarTitle);
		textViewTitle.setText("Mes souvenirs");
		buttonBack.setImageResource(R.drawable.nav_back_button);
		buttonBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A missing extra reads as false, which hides the Ignorer button.
		boolean displayIgnoreButton = getIntent().getBooleanExtra(ARGUMENT_DISPLAY_IGNORE_BUTTON, false);

		mTextViewIgnore = (FontTextView) findViewById(R.id.textViewShareMemoryIgnore);
		mTextViewIgnore.setVisibility(displayIgnoreButton ? View.VISIBLE : View.GONE);
		mTextViewIgnore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignoring gives the caller the same result as a memory that has been added.
				setResult(RESULT_OK);
				finish();
			}
		});

		mTextViewAddMemory = (FontTextView) findViewById(R.id.textViewShareMemoryAdd);
		mTextViewAddMemory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a connection the choice screen is not opened and the shared internet
				// error dialog is shown instead.
				if (Utils.isNetworkAvailable(mContext)) {
					Intent i = new Intent(mContext, ActivityMemoryChoosePlace.class);
					// ActivityMemoryChoosePlace répond RESULT_OK quand un souvenir a été ajouté
					startActivityForResult(i, ACTION_REQUEST_ADD_MEMORY);
				} else
					Consts.launchInternetErrorDialog(mContext);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Both checks are needed: a cancelled choice, or an answer to another request code, leaves
		// this screen open.
		if (resultCode == RESULT_OK && requestCode == ACTION_REQUEST_ADD_MEMORY) {
			// Un souvenir a été ajouté : l'invitation est terminée, et l'écran appelant se ferme
			// aussi
			setResult(RESULT_OK);
			finish();
		}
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
