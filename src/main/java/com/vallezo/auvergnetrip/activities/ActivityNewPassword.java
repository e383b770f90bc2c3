/*
 * Asks for an email address and sends a new-password request for it through AuvergneTripClient.
 * Addresses that fail FormUtils.isValidEmail are turned down with a toast and no request. On
 * success an alert confirms, and its Ok button closes the screen. The navbar back button only
 * finishes, while the system back key opens ActivityLogin first.
 */
package com.vallezo.auvergnetrip.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;
import com.vallezo.auvergnetrip.widget.FontEditText;
import com.vallezo.auvergnetrip.widget.FontTextView;
import com.elletor.utils.FormUtils;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;

public class ActivityNewPassword extends SherlockActivity {
	// ------------------------------------------------------------------------------------------------------------
	/** Class members **/
	private Context mContext;
	/**
	 * Bound to the view with id editTextNewPassword; its text is read as an email address on each
	 * tap of the valid button.
	 */
	private FontEditText mEditTextEmail;
	private FontTextView mTextViewValid;

	// ------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_password);
		mContext = this;

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// setDisplayOptions replaces the whole mask, so only the custom navbar view set below is
		// shown.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_blank));

		// Construction de la navigation bar personnalisée
		View v = LayoutInflater.from(mContext).inflate(R.layout.navbar, null);
		getSupportActionBar().setCustomView(v);

		ImageView buttonBack = (ImageView) v.findViewById(R.id.imageViewNavBarIcon);
		FontTextView textViewTitle = (FontTextView) v.findViewById(R.id.textViewNavbarTitle);
		textViewTitle.setText("Mon compte");
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mEditTextEmail = (FontEditText) findViewById(R.id.editTextNewPassword);
		mTextViewValid = (FontTextView) findViewById(R.id.textViewNewPasswordValid);
		mTextViewValid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read at tap time, so validation always sees the current text.
				final String mail = mEditTextEmail.getText().toString();
				if (FormUtils.isValidEmail(mail)) {
					// The progress dialog is shown only once the address passes validation.
					final ProgressDialog dialog = ProgressDialog.show(mContext, getString(R.string.veuillez_patienter), getString(R.string.chargement_en_cours));
					AuvergneTripClient.getInstance().requestNewPassword(mContext, mail, new AuvergneTripClient.OnFinishClientListener() {

						@Override
						public void onFinishClient(boolean response) {
							// On failure no message is shown; only the dialog is dismissed and the
							// form stays open.
							if (response) {
								new QuickAlert(mContext).createMessage("Modification mot de passe", "Nouveau mot de passe envoyé à votre adresse e-mail.", new QuickAlertButton("Ok",
										new QuickAlertButton.OnQuickAlertButtonSelected() {

											@Override
											public void buttonSelected() {
												finish();
											}
										}));
							}
							// isShowing guards against dismissing a dialog that is already gone.
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
				} else {
					Toast.makeText(mContext, "Veuillez saisir une adresse email valide.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.new_accueil, menu);
		return true;
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// Unlike the navbar button, the system back key opens the login screen before finishing.
		startActivity(new Intent(mContext, ActivityLogin.class));
		finish();
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();
		// On enregistre l'affichage Google Analytics
		EasyTracker.getInstance().activityStart(this); // Google Analytics
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	public void onStop() {
		super.onStop();
		// on enregistre la fermeture Google Analytics
		EasyTracker.getInstance().activityStop(this); // Google Analytics
	}
}
