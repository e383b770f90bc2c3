package com.vallezo.auvergnetrip.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient.OnFinishClientListener;
import com.vallezo.auvergnetrip.widget.FontEditText;
import com.vallezo.auvergnetrip.widget.FontTextView;
import com.elletor.utils.FormUtils;

/**
 * Login screen, with the sign-up form on the same screen (shown by "Créer un compte"). A
 * successful login or sign-up downloads the favourites, then opens Accueil.
 * 
 * Consts.QUIT_APPLICATION is left alone here: on logout InformationWebView sets it before
 * starting this screen, so that the screens left under this one close when they come back.
 */
public class ActivityLogin extends SherlockActivity {

	private Context mContext;
	private ImageView mButtonBack;
	private FontTextView mTextViewTitle;

	/** Login **/
	private LinearLayout mLayoutLogin;
	private FontEditText mEditTextMail;
	private FontEditText mEditTextPassword;
	private FontTextView mTextViewValid;
	private FontTextView mTextViewForgottenPassword;
	private FontTextView mTextViewCreateAccount;

	/** Sign-up **/
	private LinearLayout mLayoutSignup;
	private FontEditText mEditTextSignupFirstname;
	private FontEditText mEditTextSignupLastname;
	private FontEditText mEditTextSignupMail;
	private FontEditText mEditTextSignupPassword;
	private FontTextView mTextViewSignupValid;
	private FontTextView mTextViewAlreadyAccount;

	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_blank));

		// Construction de la navigation bar personnalisée
		View v = LayoutInflater.from(mContext).inflate(R.layout.navbar, null);
		getSupportActionBar().setCustomView(v);

		mButtonBack = (ImageView) v.findViewById(R.id.imageViewNavBarIcon);
		mTextViewTitle = (FontTextView) v.findViewById(R.id.textViewNavbarTitle);
		mButtonBack.setImageResource(R.drawable.nav_back_button);
		// Le bouton retour ne sert qu'au formulaire d'inscription, pour revenir à la connexion
		mButtonBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSignup(false);
			}
		});

		// Connexion
		mLayoutLogin = (LinearLayout) findViewById(R.id.layoutLogin);
		mEditTextMail = (FontEditText) findViewById(R.id.editTextLoginMail);
		mEditTextPassword = (FontEditText) findViewById(R.id.editTextLoginPassword);
		mTextViewValid = (FontTextView) findViewById(R.id.textViewLoginValid);
		mTextViewForgottenPassword = (FontTextView) findViewById(R.id.textViewLoginForgottenPassword);
		mTextViewCreateAccount = (FontTextView) findViewById(R.id.textViewLoginCreateAccount);

		// Inscription
		mLayoutSignup = (LinearLayout) findViewById(R.id.layoutSignup);
		mEditTextSignupFirstname = (FontEditText) findViewById(R.id.editTextSignupFirstname);
		mEditTextSignupLastname = (FontEditText) findViewById(R.id.editTextSignupLastname);
		mEditTextSignupMail = (FontEditText) findViewById(R.id.editTextSignupMail);
		mEditTextSignupPassword = (FontEditText) findViewById(R.id.editTextSignupPassword);
		mTextViewSignupValid = (FontTextView) findViewById(R.id.textViewSignupValid);
		mTextViewAlreadyAccount = (FontTextView) findViewById(R.id.textViewSignupAlreadyAccount);

		mTextViewValid.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		mTextViewForgottenPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ActivityNewPassword rouvre cet écran quand on en revient par la touche retour
				Intent i = new Intent(mContext, ActivityNewPassword.class);
				startActivity(i);
				// This screen closes here because ActivityNewPassword starts a new one when the
				// user comes back.
				finish();
			}
		});

		mTextViewCreateAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSignup(true);
			}
		});

		mTextViewAlreadyAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSignup(false);
			}
		});

		mTextViewSignupValid.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				signup();
			}
		});

		// The screen starts on the login form, which also hides the back button.
		showSignup(false);
	}

	/**
	 * Shows the sign-up form in place of the login form (true), or the login form again (false).
	 */
	private void showSignup(boolean display) {
		// The back button shows only with the sign-up form, since its only use is to return to
		// login.
		if (display) {
			mLayoutLogin.setVisibility(View.GONE);
			mLayoutSignup.setVisibility(View.VISIBLE);
			mButtonBack.setVisibility(View.VISIBLE);
			mTextViewTitle.setText("Inscription");
		} else {
			mLayoutSignup.setVisibility(View.GONE);
			mLayoutLogin.setVisibility(View.VISIBLE);
			mButtonBack.setVisibility(View.GONE);
			mTextViewTitle.setText("Connexion");
		}
	}

	/**
	 * Checks the e-mail and the password, then logs in; nothing is sent when a check fails.
	 */
	private void login() {
		// The e-mail is trimmed, but the password is sent as typed, spaces included.
		String mail = mEditTextMail.getText().toString().trim();
		String password = mEditTextPassword.getText().toString();

		// An empty or malformed address stops here with a single message.
		if (mail.equals("") || !FormUtils.isValidEmail(mail)) {
			Toast.makeText(mContext, "Veuillez saisir une adresse email valide.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (password.equals("")) {
			Toast.makeText(mContext, "Veuillez saisir votre mot de passe.", Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog stays up through login and the favourites download, so every ending path must
		// dismiss it.
		showProgressDialog();
		AuvergneTripClient.getInstance().login(mContext, mail, password, null, new OnFinishClientListener() {

			@Override
			public void onFinishClient(boolean response) {
				// Les erreurs du serveur sont déjà affichées par le client
				if (response)
					downloadFavorites();
				else
					dismissProgressDialog();
			}
		});
	}

	/**
	 * Checks that every field is filled and the e-mail is valid, then creates the account.
	 */
	private void signup() {
		String firstname = mEditTextSignupFirstname.getText().toString().trim();
		String lastname = mEditTextSignupLastname.getText().toString().trim();
		String mail = mEditTextSignupMail.getText().toString().trim();
		String password = mEditTextSignupPassword.getText().toString();

		// Emptiness is checked before the address format, so a form with blanks gets the general
		// message.
		if (firstname.equals("") || lastname.equals("") || mail.equals("") || password.equals("")) {
			Toast.makeText(mContext, "Veuillez remplir tous les champs.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!FormUtils.isValidEmail(mail)) {
			Toast.makeText(mContext, "Veuillez saisir une adresse email valide.", Toast.LENGTH_SHORT).show();
			return;
		}

		// As with login, the dialog stays open until the favourites are downloaded or the sign-up
		// fails.
		showProgressDialog();
		AuvergneTripClient.getInstance().signup(mContext, firstname, lastname, mail, password, null, new OnFinishClientListener() {

			@Override
			public void onFinishClient(boolean response) {
				if (response)
					downloadFavorites();
				else
					dismissProgressDialog();
			}
		});
	}

	/**
	 * Once logged in, the favourites are downloaded; Accueil opens whatever the answer, as the
	 * user is logged in.
	 */
	private void downloadFavorites() {
		// The dialog opened by login or signup is dismissed here once the download answers.
		AuvergneTripClient.getInstance().getFavorites(mContext, new OnFinishClientListener() {

			@Override
			public void onFinishClient(boolean response) {
				// The answer is ignored, so a failed download still leads to Accueil.
				dismissProgressDialog();
				goToAccueil();
			}
		});
	}

	private void goToAccueil() {
		Intent i = new Intent(mContext, Accueil.class);
		startActivity(i);
		// Login is closed so that back from Accueil does not return to it.
		finish();
	}

	private void showProgressDialog() {
		// Only one dialog at a time; a call while one is showing keeps the existing dialog.
		if (mDialog == null || !mDialog.isShowing())
			mDialog = ProgressDialog.show(mContext, getString(R.string.veuillez_patienter), getString(R.string.chargement_en_cours));
	}

	private void dismissProgressDialog() {
		// dismiss can throw IllegalArgumentException once the window is detached, as after the
		// activity is gone; the error is logged and ignored.
		try {
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Depuis l'inscription, retour au formulaire de connexion
		if (mLayoutSignup.getVisibility() == View.VISIBLE)
			showSignup(false);
		else
			super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On enregistre l'affichage Google Analytics
		EasyTracker.getInstance().activityStart(this); // Google Analytics
	}

	@Override
	public void onStop() {
		super.onStop();
		// on enregistre la fermeture Google Analytics
		EasyTracker.getInstance().activityStop(this); // Google Analytics
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before destruction so it does not outlive its window.
		dismissProgressDialog();
		super.onDestroy();
	}
}
