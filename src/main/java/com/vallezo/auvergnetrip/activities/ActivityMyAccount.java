package com.vallezo.auvergnetrip.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;

/* Activity where the user have some options
 * - Account Settings 
 * - Network Settings 
 * - Terms Of Use 
 * - Log out
 */
public class ActivityMyAccount extends SherlockActivity {
	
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
		
		// Logout asks for confirmation first; only the positive button closes the screen, and the
		// negative button has no listener.
		mButtonLogout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				QuickAlertButton button = new QuickAlertButton(QuickAlertButton.TypeButton.POSITIVE, "Confirmer", new QuickAlertButton.OnQuickAlertButtonSelected() {
					
					public void buttonSelected() {
						finish();
					}
				});
				
				QuickAlert alert = new QuickAlert(mContext);
				alert.createMessage("Déconnection", "Souhaitez-vous vraiment vous déconnecter ?", 
						button, new QuickAlertButton(QuickAlertButton.TypeButton.NEGATIVE, "Annuler", null));
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.new_accueil, menu);
		return true;
	}
	
	/**
	 * Back opens Accueil instead of finishing, so this screen stays on the back stack under the
	 * new one.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(mContext, Accueil.class));
	}
	
	/**
	 * Analytics start and stop are paired with onStart and onStop so each visible session is
	 * counted once.
	 */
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
}
