/*
 * Shows the splash layout for at least two seconds while, if a user was saved earlier, logging
 * that user in again and then fetching their favorites, and finally opens the home screen or the
 * login screen. The delayed runnable and the client callbacks share three completion flags.
 * Whichever of the timer and the network chain finishes last does the navigation. Once onPause has
 * cleared continuer, the navigation methods only finish this activity and start no screen.
 */
package com.vallezo.auvergnetrip.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.User;
import com.vallezo.auvergnetrip.utils.ExceptionHandler;
import com.vallezo.auvergnetrip.utils.GPSTracker;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient.OnFinishClientListener;
import com.elletor.utils.Utils;

import java.io.IOException;

public class Splashscreen extends SherlockActivity {

	private final int SPLASH_DISPLAY_LENGTH = 2000;
	private Context mContext;
	/**
	 * handlerFinished is set when the timer fires, loginFinished when the login attempt ends or is
	 * skipped, and downloadFinished when the favorites fetch ends or is not needed.
	 */
	private boolean downloadFinished, handlerFinished, loginFinished;
	/**
	 * Cleared in onPause so that a late callback does not start a screen after the user has left.
	 */
	private boolean continuer = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);
		mContext = this;
		downloadFinished = false;
		handlerFinished = false;
		loginFinished = false;

		Consts.QUIT_APPLICATION = false;

		// The returned instance is discarded; only the call's side effects matter here.
		GPSTracker.getInstance(mContext);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				handlerFinished = true;
				// If the network chain is still running, nothing happens here and its callback
				// navigates instead.
				if (downloadFinished && loginFinished) {
					if (DataManager.getInstance(mContext).getAppUser() != null)
						goToAccueil();
					else
						goToLogin();
				}
			}
		}, SPLASH_DISPLAY_LENGTH);

		try {
			// A null result means no saved user, so both network steps are marked done at once and
			// the timer alone navigates when it fires.
			User user = (User) Utils.load("appUser", mContext);
			if (user != null) {
				loginFinished = false;
				AuvergneTripClient.getInstance().login(mContext,
						user.getLogin(), user.getPassword(), user.getFBId(),
						new OnFinishClientListener() {

							@Override
							public void onFinishClient(boolean response) {
								// On failure, if the timer has already fired, login opens now.
								// Otherwise downloadFinished is set so that the timer routes by
								// whether an app user is present.
								loginFinished = true;
								if (response)
									launchDownload();
								else if (handlerFinished)
									goToLogin();
								else
									downloadFinished = true;
							}
						});
			} else {
				loginFinished = true;
				downloadFinished = true;
			}

		} catch (IOException e) {
			// An unreadable saved user is treated as none; only the timer decides.
			loginFinished = downloadFinished = true;
			ExceptionHandler.handleException(mContext, e);
		} catch (ClassNotFoundException e) {
			// Same fallback as for an unreadable file: the timer alone decides where to go.
			loginFinished = downloadFinished = true;
			ExceptionHandler.handleException(mContext, e);
		}

	}

	/**
	 * Fetches favorites after a successful login. If the timer has already fired, the callback
	 * routes at once: a null user or an empty uid goes to login, and any other user goes home.
	 * Otherwise it only sets downloadFinished and the timer routes.
	 */
	private void launchDownload() {
		OnFinishClientListener onFinish = new OnFinishClientListener() {
			@Override
			public void onFinishClient(boolean response) {
				if (handlerFinished) {
					User user = DataManager.getInstance(mContext).getAppUser();
					if (user == null || user.getUid().equals(""))
						goToLogin();
					else
						goToAccueil();
				}
				downloadFinished = true;
			}
		};

		AuvergneTripClient.getInstance().getFavorites(mContext, onFinish);
	}

	/**
	 * Starts login and, the first time only (the preference defaults to true), also starts the
	 * tutorial on top of it and stores false so it is not shown again. This activity is finished
	 * even when continuer is false.
	 */
	protected void goToLogin() {
		if (continuer) {
			Intent i = new Intent(mContext, ActivityLogin.class);
			startActivity(i);
			if (PreferenceManager.getDefaultSharedPreferences(mContext)
					.getBoolean("key_tuto_can_visite", true)) {
				Intent intent = new Intent(mContext, ActivityTuto.class);
				startActivity(intent);
				PreferenceManager
						.getDefaultSharedPreferences(mContext)
						.edit()
						.putBoolean("key_tuto_can_visite", false)
						.commit();
			}
		}
		finish();
	}

	protected void goToAccueil() {
		if (continuer) {
			Intent i = new Intent(mContext, Accueil.class);
			startActivity(i);
		}
		finish();
	}

	/**
	 * Blocks any navigation that arrives after this point; the next goTo call only finishes the
	 * activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		continuer = false;
	}
}
