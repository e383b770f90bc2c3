/*
 * Builds the account screen from four buttons. Two of them open pages of the account site in
 * InformationWebView with the user's uid, one opens the system wireless settings, and one logs out
 * after a confirmation dialog. The back button returns to the Accueil screen rather than simply
 * closing this one.
 */
package com.vallezo.auvergnetrip.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.User;
import com.elletor.utils.Utils;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;

/* Activity where the user have some options
 * - Account Settings 
 * - Network Settings 
 * - Terms Of Use 
 * - Log out
 */
public class ActivityMyAccount extends SherlockActivity {
	
	/**
	 * Set to this activity so the button listeners and openAccountPage can pass it as a Context.
	 */
	private Context mContext;
	
	private Button mButtonSettings;
	private Button mButtonNetworkSettings;
	private Button mButtonTermsOfUse;
	private Button mButtonLogout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		
		mContext = this;
		
		/* Buttons Settings */
		mButtonSettings = (Button) findViewById(R.id.buttonMyAccountAccountSettings);
		mButtonNetworkSettings = (Button) findViewById(R.id.buttonMyAccountNetworkSettings);
		mButtonTermsOfUse = (Button) findViewById(R.id.buttonMyAccountTermsOfUse);
		mButtonLogout = (Button) findViewById(R.id.buttonMyAccountLogout);
		
		mButtonSettings.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openAccountPage("menu/mon-compte/modification-de-compte-326-1.html");
			}
		});
		
		mButtonNetworkSettings.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Launches the system wireless settings screen through the platform intent action;
				// no result comes back here.
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		
		mButtonTermsOfUse.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openAccountPage("menu/mon-compte/conditions-d-utilisations-325-1.html");
			}
		});
		
		// Logout asks for confirmation first; the positive button logs out as InformationWebView's
		// compte_logout link does, and the negative button only closes the dialog.
		mButtonLogout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				QuickAlertButton button = new QuickAlertButton(QuickAlertButton.TypeButton.POSITIVE, "Confirmer", new QuickAlertButton.OnQuickAlertButtonSelected() {
					
					public void buttonSelected() {
						DataManager.getInstance(mContext).logoutAppUser(mContext);
						// Set before the login screen starts, so screens that check it in
						// onResume, such as ActivityMemoryChoosePlace, close when they return to
						// the front.
						Consts.QUIT_APPLICATION = true;
						startActivity(new Intent(mContext, ActivityLogin.class));
						finish();
					}
				});
				
				QuickAlert alert = new QuickAlert(mContext);
				alert.createMessage("Déconnection", "Souhaitez-vous vraiment vous déconnecter ?", 
						button, new QuickAlertButton(QuickAlertButton.TypeButton.NEGATIVE, "Annuler", null));
			}
		});
	}
	
	/** Opens a page of the account site for the user, as InformationWebView's PARAM_CO and CGU links do. */
	private void openAccountPage(String page) {
		User appUser = DataManager.getInstance(mContext).getAppUser();
		// Needs both a network connection and a logged-in user; if either is missing, the internet
		// error dialog is shown, even when only the user is absent. The page path is appended to
		// Consts.SITE_URL with the uid as a query parameter, so uid 42 gives a URL ending in
		// ?uid=42.
		if (Utils.isNetworkAvailable(mContext) && appUser != null) {
			Intent i = new Intent(mContext, InformationWebView.class);
			i.putExtra(InformationWebView.ARGUMENT_URL, Consts.SITE_URL + page + "?uid=" + appUser.getUid());
			startActivity(i);
		} else {
			Consts.launchInternetErrorDialog(mContext);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates new_accueil, a different menu resource from the accueil menu used by
		// ActivityMemoryChoosePlace.
		getSupportMenuInflater().inflate(R.menu.new_accueil, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so this screen is not finished; Accueil is started on top of it.
		startActivity(new Intent(mContext, Accueil.class));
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
