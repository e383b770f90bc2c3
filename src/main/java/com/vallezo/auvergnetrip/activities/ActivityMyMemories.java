/*
 * Shows the user's memories as an HTML page and turns taps on links inside it into app actions:
 * sharing, adding, editing or deleting a memory, or opening an outside browser. The page is a
 * bundled asset template filled with content from DataManager. Each resume fetches the memories
 * again through AuvergneTripClient, and loadInitialPage then rebuilds the page and clears the
 * WebView history. A Facebook flow posts the last shared memory URL to the user's feed. The
 * canPublish flag holds off a second prompt while one is pending, and every lifecycle callback is
 * passed on to UiLifecycleHelper.
 */
package com.vallezo.auvergnetrip.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;
import com.vallezo.auvergnetrip.widget.FontTextView;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

public class ActivityMyMemories extends SherlockActivity {
	// ------------------------------------------------------------------------------------------------------------
	/** Informations pour initialiser l'activité **/
	public static final String ARGUMENT_FAVORITE = "argument_detail_favorite";
	/**
	 * The one publish permission used by the open-for-publish request and by
	 * requestNewPublishPermissions; hasPublishPermission checks for the same name.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	// ------------------------------------------------------------------------------------------------------------
	/** Class members **/
	private Context mContext;
	private WebView mWebViewInfo;
	/**
	 * Set only when a "/memory/" link is tapped in the page; it stays null until then, and
	 * postToFacebook sends it as the "link" parameter.
	 */
	private String mUrlToShare;
	private UiLifecycleHelper uiHelper;
	/**
	 * Starts true. postToFacebook sets it false before its prompt and both prompt buttons set it
	 * back to true; onActivityResult and performPublish reset it to true instead of posting when
	 * they find it false.
	 */
	private boolean canPublish = true;

	// ------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_web_view);
		mContext = this;

		// Built with the status callback, so session changes reach onSessionStateChange; the
		// helper must get each lifecycle call this activity receives.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		// Construction de la navigation bar personnalisée
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_blank));
		// No parent is given because the view is handed to the action bar with setCustomView.
		View v = LayoutInflater.from(mContext).inflate(R.layout.navbar, null);
		ImageView buttonBack = (ImageView) v.findViewById(R.id.imageViewNavBarIcon);
		FontTextView textViewTitle = (FontTextView) v.findViewById(R.id.textViewNavbarTitle);
		textViewTitle.setText("Mes Souvenirs");
		buttonBack.setImageResource(R.drawable.nav_back_button);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same rule as onBackPressed, except that with no history it finishes directly. At
				// index 1 the only earlier entry is the first one, so the list is rebuilt from
				// fresh data instead of going back. Example: list (0) then detail (1): back
				// reloads the list; from index 2, goBack moves to index 1.
				WebBackForwardList mWebBackForwardList = mWebViewInfo.copyBackForwardList();
				if (mWebViewInfo.canGoBack()) {
					if (mWebBackForwardList.getCurrentIndex() == 1) {
						loadInitialPage();
					} else {
						mWebViewInfo.goBack();
					}
				} else {
					finish();
				}
			}
		});
		// setDisplayOptions replaces the whole option mask, so home and title stay hidden and only
		// the custom view shows.
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// Chargement de la page web
		mWebViewInfo = (WebView) findViewById(R.id.webViewInfo);
		mWebViewInfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebViewInfo.getSettings().setJavaScriptEnabled(true);
		mWebViewInfo.getSettings().setPluginState(WebSettings.PluginState.ON);
		try {
			CookieManager.setAcceptFileSchemeCookies(true);
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}

		mWebViewInfo.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				boolean consumedIntercept = false;
				if (url.contains("/memory/")) {
					// Kept for a later Facebook post of the same link.
					mUrlToShare = url;
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Souvenirs AuvergneTrip");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, "J'ai publié un nouveau souvenir en Auvergne avec #AuvergneTrip\n" + url);
					// The chooser makes Android list the apps that can send plain text each time.
					startActivity(Intent.createChooser(sharingIntent, "Partager avec"));
					consumedIntercept = true;
				} else if (url.contains("AJOUTER_SOUVENIR")) {
					consumedIntercept = true;
					// The "AJOUTER_SOUVENIR" marker starts adding a memory by choosing a place
					// first.
					Intent i = new Intent(mContext, ActivityMemoryChoosePlace.class);
					startActivity(i);
				} else if (url.startsWith("http://www.")) {
					new AlertDialog.Builder(mContext)
					.setTitle(url)
					.setMessage("Ouvrir le navigateur ?")
					.setNegativeButton("Non", null)
					.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Utils.openWebURL(url, mContext);
						}
					})
					.show();
					consumedIntercept = true;
				} else if (url.contains("delete")) {
					QuickAlertButton buttonYes = new QuickAlertButton(QuickAlertButton.TypeButton.POSITIVE, "Oui", new QuickAlertButton.OnQuickAlertButtonSelected() {

						@Override
						public void buttonSelected() {
							// The progress dialog appears only after the user confirms; the "Non"
							// button has no listener and just closes the alert.
							final ProgressDialog dialog = ProgressDialog.show(mContext, getString(R.string.veuillez_patienter), getString(R.string.chargement_en_cours));
							// The memory id is the text after "delete_", whose length is 7: for
							// ".../delete_42" the substring starts just after the underscore and
							// gives "42".
							AuvergneTripClient.getInstance().deleteMemory(mContext, url.substring(url.indexOf("delete_") + 7), new AuvergneTripClient.OnFinishClientListener() {

								@Override
								public void onFinishClient(boolean response) {
									if (response) {
										// The page is rebuilt only on success, but the dialog is
										// dismissed either way.
										loadInitialPage();
									}
									if (dialog != null) {
										dialog.dismiss();
									}
								}
							});
						}
					});
					new QuickAlert(mContext).createMessage("Attention", "Souhaitez-vous supprimer définitivement votre souvenir ?", buttonYes, new QuickAlertButton("Non"));
					consumedIntercept = true;
				} else if (url.contains("edit")) {
					final ProgressDialog dialog = ProgressDialog.show(mContext, getString(R.string.veuillez_patienter), getString(R.string.chargement_en_cours));
					// Same id extraction with "edit_", whose length is 5: ".../edit_7" gives "7".
					// After a successful fetch, the current memory in DataManager is passed to
					// ActivityAddMemory.
					AuvergneTripClient.getInstance().getMemory(mContext, url.substring(url.indexOf("edit_") + 5), new AuvergneTripClient.OnFinishClientListener() {

						@Override
						public void onFinishClient(boolean response) {
							if (response) {
								Intent i = new Intent(mContext, ActivityAddMemory.class);
								i.putExtra(ActivityAddMemory.ARGUMENT_MEMORY, DataManager.getInstance(mContext).getCurrentMemory());
								startActivity(i);
							}
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
					consumedIntercept = true;
				}
				return consumedIntercept;
			}
		});
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// A static flag from Consts, cleared here before finishing; while it is set, no fetch
		// happens.
		if (Consts.QUIT_APPLICATION) {
			Consts.QUIT_APPLICATION = false;
			finish();
			return;
		}
		// Memories are fetched again on each resume, so changes made in the add or edit screens
		// show on return. On failure the page is not rebuilt and the previous content stays.
		final ProgressDialog dialog = ProgressDialog.show(mContext, getString(R.string.veuillez_patienter), getString(R.string.chargement_en_cours));
		AuvergneTripClient.getInstance().getMemories(mContext, new AuvergneTripClient.OnFinishClientListener() {

			@Override
			public void onFinishClient(boolean response) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (response) {
					loadInitialPage();
				}
			}
		});
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// Index 1 means one step back would reach the first entry, so the list is rebuilt from
		// current data; deeper pages use normal WebView history.
		WebBackForwardList mWebBackForwardList = mWebViewInfo.copyBackForwardList();
		if (mWebViewInfo.canGoBack()) {
			if (mWebBackForwardList.getCurrentIndex() == 1) {
				loadInitialPage();
			} else {
				mWebViewInfo.goBack();
			}
		} else {
			super.onBackPressed();
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	private void loadInitialPage() {
		// replaceAll treats "CONTENT" as a regex and replaces every match. quoteReplacement keeps
		// any "$" or "\" in the server content literal; without it, a "$1" in a memory would be
		// read as a group reference.
		String datas = Utils.getStringFromAssets(mContext, "mes_souvenirs.html");
		datas = datas.replaceAll("CONTENT", Matcher.quoteReplacement(DataManager.getInstance(mContext).getContentMyMemories()));
		datas = datas.replaceAll("&amp;nbsp;", "");
		// The asset base URL lets relative links in the template resolve to bundled assets.
		mWebViewInfo.loadDataWithBaseURL("file:///android_asset/mes_souvenirs.html", datas, "text/html", "UTF-8", "file:///android_asset/mes_souvenirs.html");
		// Clearing history makes the rebuilt list the root, which the index-1 checks in both back
		// handlers rely on.
		mWebViewInfo.clearHistory();
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.accueil, menu);
		return true;
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared menu handling in Consts runs first, then the superclass gets the same item.
		Consts.handlingOptionMenu(mContext, item);
		return super.onOptionsItemSelected(item);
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

	// ------------------------------------------------------------------------------------------------------------
	// Partage Facebook
	// ------------------------------------------------------------------------------------------------------------
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Every status change from uiHelper's session goes through onSessionStateChange.
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Publish-permission open request, built when the field is set up and used by launchFacebook.
	 */
	Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(PERMISSIONS);

	// ------------------------------------------------------------------------------------------------------------
	@SuppressWarnings("unused")
	private void launchFacebook() {
		// A new session becomes the active one and is opened for publishing. Once open, a /me
		// request runs, and performPublish is called only when a user comes back.
		final Session session = new Session(this);
		Session.setActiveSession(session);
		session.openForPublish(request);
		session.addCallback(new Session.StatusCallback() {

			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					// make request to the /me API
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								performPublish();
							}
						}
					});
				}
			}
		});
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results go first to uiHelper, then to the active session, before the permission check.
		// This is where a grant from requestNewPublishPermissions returns.
		super.onActivityResult(requestCode, resultCode, intent);

		uiHelper.onActivityResult(requestCode, resultCode, intent);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);

		// Example: permission granted and no prompt pending posts; if a prompt is already pending
		// (canPublish false), the flag is only reset.
		if (hasPublishPermission() && canPublish) {
			postToFacebook();
		} else {
			canPublish = true;
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	private void showPublishResult(String message, GraphObject result, FacebookRequestError error) {
		// Title and text depend only on whether error is null; on failure the message comes from
		// Facebook's error.
		String title = null;
		String alertMessage = null;

		// Si l'on n'a pas eu d'erreur on le notifie à l'utilisateur
		if (error == null) {
			title = "Partage terminé !";
			alertMessage = "Vous avez partagé avec succès !";
		} else {
			title = "Une erreur est survenue !";
			alertMessage = error.getErrorMessage();
		}

		// Création de l'alert
		try {
			new AlertDialog.Builder(mContext)
			.setTitle(title)
			.setMessage(alertMessage)
			.setPositiveButton("Fermer", null)
			.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	/**
	 * Publie sur le profil Facebook
	 */
	private void postToFacebook() {
		// Cleared before the check, so without permission it stays false until onActivityResult or
		// performPublish resets it.
		canPublish = false;
		if (hasPublishPermission()) {
			// Construction de l'alert de notification
			new AlertDialog.Builder(mContext)
			.setTitle("Facebook")
			.setMessage("Voulez-vous partager sur Facebook ?")
			.setPositiveButton("Oui", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Si l'on valide l'alert on publie
					canPublish = true;
					// The post sends name, link (mUrlToShare) and picture to "me/feed" with the
					// active session; the response's error decides which result alert is shown.
					Bundle params = new Bundle();
					params.putString("name", "J'ai publié un nouveau souvenir en Auvergne avec #AuvergneTrip");
					params.putString("link", mUrlToShare);
					params.putString("picture", "http://tourism-board.example/site/img/global/iTunesArtwork.png");
					// Post Parameters end

					Request request = Request.newPostRequest(Session.getActiveSession(), "me/feed", null, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							showPublishResult("", response.getGraphObject(), response.getError());
						}
					});

					request.setParameters(params);
					request.executeAsync();
				}
			})
			.setNegativeButton("Non", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					canPublish = true;
				}
			}).show();
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	private void performPublish() {
		// With no active session nothing happens. With permission it posts, or resets the flag if
		// a prompt is pending; otherwise it asks for permission, and onActivityResult finishes the
		// action.
		Session session = Session.getActiveSession();
		if (session != null) {
			if (hasPublishPermission()) {
				if (canPublish) {
					postToFacebook();
				} else {
					canPublish = true;
				}
			} else {
				// We need to get new permissions, then complete the action when we get called back.
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PERMISSIONS));
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	private boolean hasPublishPermission() {
		// Checks the active session, not the one passed to a callback.
		Session session = Session.getActiveSession();
		// On vérifie qu'une session existe et qu'elle possède la permission de publication
		return session != null && session.getPermissions().contains("publish_actions");
	}

	// ------------------------------------------------------------------------------------------------------------
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Every exception is printed, but only a cancelled or refused authorization alerts the
		// user; other state changes are ignored.
		if (exception != null) {
			exception.printStackTrace();
		}
		if (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException) {
			new AlertDialog.Builder(mContext)
			.setTitle("Attention")
			.setMessage("Vous n'avez pas les permissions nécessaires !")
			.setPositiveButton("Fermer", null)
			.show();
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets uiHelper keep its session state across re-creation.
		uiHelper.onSaveInstanceState(outState);
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	// ------------------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();

		// Passing true also deletes the WebView's disk cache, not only memory.
		mWebViewInfo.clearCache(true);
	}


}
