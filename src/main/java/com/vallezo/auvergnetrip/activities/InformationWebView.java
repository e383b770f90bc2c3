/*
 * A browser screen that hosts the app's web pages in a WebView and turns marker words in links
 * into native actions. onCreate reads the start URL from the intent, uses it to pick the navbar
 * title, the analytics view name and whether favorites sync is offered, then configures the
 * WebView and installs a chrome client and a view client. The view client's
 * shouldOverrideUrlLoading maps markers such as DISCONNECT, callto:, mailto:, add_favorite_,
 * delete_favorite_ or MON_COMPTE to dialogs, intents, web service calls or reloads instead of
 * loading the link. On the account edit page, back navigation makes the page report its first-name
 * field through a JavaScript alert, which onJsAlert saves before closing; profile pages get that
 * name pushed back through appendText.
 */
package com.vallezo.auvergnetrip.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.ActionFavorite;
import com.vallezo.auvergnetrip.model.User;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;
import com.vallezo.auvergnetrip.widget.FontTextView;
import com.elletor.utils.Utils;

import java.io.IOException;

public class InformationWebView extends SherlockActivity {

	/**
	 * Intent extra key for the start URL; its value decides the title, the tracked view name and
	 * mDisplayFavoriteSync.
	 */
	public static final String ARGUMENT_URL = "url";

	private WebView mWebViewInfo;
	private ProgressDialog mDialog;
	private Context mContext;
	private String url;
	/**
	 * True only when the start URL contains neither "accueil.htm" nor "mon-compte"; it gates both
	 * the sync icon and the sync menu action.
	 */
	private boolean mDisplayFavoriteSync;
	/**
	 * Read once in onCreate and used as a guard; the first name sent to pages is always read fresh
	 * from DataManager.
	 */
	private User mAppUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_web_view);
		mContext = this;

		// Recupere l'url à laquelle on veut aller
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString(ARGUMENT_URL);
		}

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar_blank));

		// Ajout du button back de maniere dynamique, cela permet de faire
		// un retour en arriere dans l'historique, peut importe la page de la
		// webview
		View customView = LayoutInflater.from(mContext).inflate(R.layout.navbar, null);

		ImageView bBack = (ImageView) customView.findViewById(R.id.imageViewNavBarIcon);
		FontTextView titleNavbar = (FontTextView) customView.findViewById(R.id.textViewNavbarTitle);

		EasyTracker.getInstance().setContext(mContext);

		// The first matching test wins, so a URL holding both "accueil.htm" and "mon-compte" is
		// treated as the home menu; any other URL becomes the favorites screen.
		if (url.contains("accueil.htm")) {
			titleNavbar.setText("");
			EasyTracker.getTracker().sendView("Android_Menu");
			mDisplayFavoriteSync = false;
		} else if (url.contains("mon-compte")) {
			titleNavbar.setText("Mon compte");
			EasyTracker.getTracker().sendView("Android_Menu_MonCompte");
			mDisplayFavoriteSync = false;
		} else {
			titleNavbar.setText("Mes Favoris");
			EasyTracker.getTracker().sendView("Android_MesFavoris_PlusDoffres");
			mDisplayFavoriteSync = true;
		}

		bBack.setImageResource(R.drawable.nav_back_button);
		bBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before leaving the account edit page, the page is asked to alert its firstname
				// field so onJsAlert can store it; onBackPressed runs the same check so both back
				// routes keep the edit.
				if (mWebViewInfo.getUrl() != null && mWebViewInfo.getUrl().contains("menu/mon-compte/modification-de-compte-326-1.html")) {
					mWebViewInfo.loadUrl("javascript:alert(document.getElementById('firstname').value)");
				}

				// Back walks the web history first and only closes the activity once there is
				// nothing left to go back to.
				if (mWebViewInfo.canGoBack()) {
					mWebViewInfo.goBack();
				} else {
					// L'historique est vide on finish().
					finish();
				}
			}
		});

		getSupportActionBar().setCustomView(customView);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// Passing only DISPLAY_SHOW_CUSTOM replaces every other display option, so just the
		// inflated navbar shows.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		mWebViewInfo = (WebView) findViewById(R.id.webViewInfo);
		mWebViewInfo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// JavaScript is needed for the alert trick, the appendText call and the page links that
		// carry the marker words.
		mWebViewInfo.getSettings().setJavaScriptEnabled(true);
		mWebViewInfo.getSettings().setGeolocationEnabled(true);
		mWebViewInfo.getSettings().setAppCacheEnabled(true);
		mWebViewInfo.getSettings().setDatabaseEnabled(true); 
		mWebViewInfo.getSettings().setDomStorageEnabled(true); 
		mWebViewInfo.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebViewInfo.getSettings().setGeolocationDatabasePath(getFilesDir().getPath()); 
		mWebViewInfo.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebViewInfo.setScrollbarFadingEnabled(true);
		mWebViewInfo.loadUrl(url);

		mAppUser = DataManager.getInstance(mContext).getAppUser();

		mWebViewInfo.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
				// Any alert raised on the account edit page is taken as the first name; the user
				// object is changed in place, saved under "appUser", and the activity finishes
				// even if saving throws.
				if (view.getUrl().contains("menu/mon-compte/modification-de-compte")) {
					DataManager.getInstance(mContext).getAppUser().setFirstName(message);
					
					try {
						Utils.save(DataManager.getInstance(mContext).getAppUser(), "appUser", mContext);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					finish();
				}
				// Confirming and returning true means the WebView shows no alert box of its own
				// and the page script carries on.
				result.confirm();
				return true;
			};

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
				// Grants location to every origin that asks, without remembering the choice (last
				// argument false).
				callback.invoke(origin, true, false);
			}
		});

		mWebViewInfo.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A new progress dialog is made only when none is showing, so redirects during one
				// load do not stack dialogs; cancelable lets the user dismiss it with back.
				if (mDialog == null || !mDialog.isShowing()) {
					mDialog = ProgressDialog.show(mContext, getString(R.string.veuillez_patienter), getString(R.string.chargement_en_cours));
				}
				mDialog.setCancelable(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// dismiss throws IllegalArgumentException when the dialog's window is already
				// gone, for example after the activity has finished; it is caught so page loading
				// goes on.
				try {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

				// The stored first name is escaped with escapeJs before being placed inside the
				// quoted appendText argument, so a quote in the name cannot end the string.
				if (url.contains("profil.html") && mAppUser != null) {
					view.loadUrl("javascript:appendText('" + escapeJs(DataManager.getInstance(mContext).getAppUser().getFirstName()) + "')");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// False lets the WebView load the URL itself; every handled branch except
				// compte_logout sets it to true.
				boolean returnVal = false;

				// On propose de se déconnecter si l'on clique sur l'icone
				// déconnexion dans la page d'accueil
				if (!url.contains(Consts.SITE_URL + "menu/mon-compte")) {
					if (url.contains("DISCONNECT")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setMessage("Voulez vous vraiment vous déconnecter ?");
						builder.setTitle("Déconnection");
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Déconnection de l'appuser
								DataManager.getInstance(mContext).logoutAppUser(mContext);
								Intent i = new Intent(mContext, ActivityLogin.class);
								// CLEAR_TOP removes the activities above an existing login screen;
								// the shared QUIT_APPLICATION flag is set before that screen
								// starts.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								Consts.QUIT_APPLICATION = true;
								startActivity(i);
								dialog.dismiss();
								finish();
							}
						});
						builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
						returnVal = true;
					}

					// Si l'utilisateur veut utiliser le téléphone
					else if (url.contains("callto:")) {
						// Dropping seven characters strips "callto:" when the URL starts with it,
						// so "callto:123" dials "123"; the title passes through Html.fromHtml so
						// entities show decoded.
						final String phone = url.substring(7);

						new AlertDialog.Builder(mContext).setTitle(Html.fromHtml(phone)).setMessage("Composer le numéro ?")
								.setNegativeButton("Non", null).setPositiveButton("Oui", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

										Intent i = new Intent(Intent.ACTION_DIAL);
										i.setData(Uri.parse("tel:" + phone));
										mContext.startActivity(i);

									}
								}).show();
						returnVal = true;
					}

					// Envoyer un email à un expediteur
					else if (url.contains("mailto:")) {
						// Seven is also the length of "mailto:", so "mailto:x" gives "x", which
						// Uri.fromParts encodes into the chooser intent.
						final String mail = url.substring(7);

						new AlertDialog.Builder(mContext).setTitle(mail).setMessage("Envoyer un mail ?").setNegativeButton("Non", null)
								.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

										Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mail, null));
										startActivity(Intent.createChooser(emailIntent, "Envoyer un mail ..."));

									}
								}).show();
						returnVal = true;

						// Si l'url correspond à un url externe, on sort vers le
						// navigateur externe
					} else if (url.startsWith("http://www.") || url.equals("http://auvergne.travel/accueil-108-1.html")) {
						new AlertDialog.Builder(mContext).setTitle(url).setMessage("Ouvrir le navigateur ?").setNegativeButton("Non", null)
								.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Utils.openWebURL(url, mContext);
									}
								}).show();
						returnVal = true;
					}
					// Sortir vers l'appli de navigaiton
					else if (url.startsWith("https://")) {
						Utils.openWebURL(url, mContext);
						returnVal = true;
					} else if (url.contains("delete_favorite")) {
						// The id is everything after "delete_favorite_" (16 characters), so
						// "delete_favorite_42" gives "42"; this branch is tested first, and its
						// ActionFavorite gets true where the add branch passes false.
						String idFavorite = url.substring(url.indexOf("delete_favorite_") + 16);
						final ProgressDialog syncDialog = ProgressDialog.show(mContext, getString(R.string.veuillez_patienter), getString(R.string.synchro_favoris));
						AuvergneTripClient.getInstance().editFavorite(mContext, new AuvergneTripClient.OnFinishClientListener() {

							@Override
							public void onFinishClient(boolean response) {
								if (syncDialog != null) {
									// The dialog is dismissed whatever the response value is.
									syncDialog.dismiss();
								}
								// TODO Gerer le cas ou le response vaut false
							}
						}, new ActionFavorite(idFavorite, true));
						returnVal = true;
					} else if (url.contains("add_favorite")) {
						// Thirteen is the length of "add_favorite_", so "add_favorite_7" gives
						// "7".
						String idFavorite = url.substring(url.indexOf("add_favorite_") + 13);
						final ProgressDialog syncDialog = ProgressDialog.show(mContext, getString(R.string.veuillez_patienter), getString(R.string.synchro_favoris));
						AuvergneTripClient.getInstance().editFavorite(mContext, new AuvergneTripClient.OnFinishClientListener() {

							@Override
							public void onFinishClient(boolean response) {
								if (syncDialog != null) {
									syncDialog.dismiss();
								}
								// TODO Gerer le cas ou le reponse vaut false
							}
						}, new ActionFavorite(idFavorite, false));
						returnVal = true;
					}
					// Action Partager un souvenirs à partir d'un lieu parcourit
					// en webview
					else if (url.contains("share_souvenirs")) {
						Intent i = new Intent(mContext, ActivityShareMemory.class);
						// False tells the share screen not to show its ignore button.
						i.putExtra(ActivityShareMemory.ARGUMENT_DISPLAY_IGNORE_BUTTON, false);
						startActivity(i);
						returnVal = true;
					} else if (url.contains("AJOUTER_SOUVENIR")) {
						Intent i = new Intent(mContext, ActivityMemoryChoosePlace.class);
						startActivity(i);
						returnVal = true;
					}

					else if (url.contains("start_tuto")) {
						Intent i = new Intent(mContext, ActivityTuto.class);
						startActivity(i);
						returnVal = true;
					}

					else if (url.contains("MON_COMPTE")) {
						// MON_COMPTE, CGU, mentions_legales and REMOVE_ACCOUNT share one pattern:
						// with network and a known user, a page is loaded in this view with the
						// user's uid appended, otherwise the internet error dialog shows; the link
						// is consumed either way.
						if (Utils.isNetworkAvailable(mContext) && mAppUser != null) {
							view.loadUrl(Consts.SITE_URL + "menu/mon-compte-20-1.html?uid=" + mAppUser.getUid());
						} else {
							Consts.launchInternetErrorDialog(mContext);
						}
						returnVal = true;
					}

					else if (url.contains("PARAM_CO")) {
						if (Utils.isNetworkAvailable(mContext) && mAppUser != null) {
							// Unlike MON_COMPTE, the edit page opens in a new instance of this
							// activity, so when that instance finishes after saving the name, the
							// user returns here.
							Intent i = new Intent(mContext, InformationWebView.class);
							i.putExtra(ARGUMENT_URL, Consts.SITE_URL + "menu/mon-compte/modification-de-compte-326-1.html?uid=" + mAppUser.getUid());
							startActivity(i);
						} else {
							Consts.launchInternetErrorDialog(mContext);
						}
						returnVal = true;
					}

					else if (url.contains("CGU")) {
						if (Utils.isNetworkAvailable(mContext) && mAppUser != null) {
							view.loadUrl(Consts.SITE_URL + "menu/mon-compte/conditions-d-utilisations-325-1.html?uid=" + mAppUser.getUid());
						} else {
							Consts.launchInternetErrorDialog(mContext);
						}
						returnVal = true;
					}

					else if (url.contains("mentions_legales")) {
						if (Utils.isNetworkAvailable(mContext) && mAppUser != null) {
							view.loadUrl("http://www.travel-app.example/mentions-legales?uid=" + mAppUser.getUid());
						} else {
							Consts.launchInternetErrorDialog(mContext);
						}
						returnVal = true;
					}

					else if (url.endsWith("compte_logout")) {
						// Logs out at once, with no confirmation dialog and no CLEAR_TOP, unlike
						// the DISCONNECT branch.
						DataManager.getInstance(mContext).logoutAppUser(mContext);
						Consts.QUIT_APPLICATION = true;
						Intent i = new Intent(mContext, ActivityLogin.class);
						startActivity(i);
						finish();
					}

					else if (url.contains("REMOVE_ACCOUNT")) {
						if (Utils.isNetworkAvailable(mContext) && mAppUser != null) {
							view.loadUrl(Consts.SITE_URL_REMOVE_ACCOUNT + "?uid=" + mAppUser.getUid());
						} else {
							Consts.launchInternetErrorDialog(mContext);
						}
						returnVal = true;
					}

					else if (url.endsWith("action_annuler")) {
						// The cancel marker steps back in the web history instead of loading
						// anything.
						mWebViewInfo.goBack();
						returnVal = true;
					}
				}

				return returnVal;
			}
		});
	}

	// Echappe une valeur pour l'inserer dans une chaine JavaScript entre apostrophes
	private static String escapeJs(String value) {
		// String.valueOf turns null into "null", so a missing name never throws; backslashes are
		// doubled first so the backslashes added before quotes are not doubled again, e.g. O'Neil
		// becomes O\'Neil.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public void onBackPressed() {
		// Same first-name capture as the navbar back button, so the hardware back key also saves
		// an edit.
		if (mWebViewInfo.getUrl() != null && mWebViewInfo.getUrl().contains("menu/mon-compte/modification-de-compte-326-1.html")) {
			mWebViewInfo.loadUrl("javascript:alert(document.getElementById('firstname').value)");
		}

		if (mWebViewInfo.canGoBack()) {
			mWebViewInfo.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.accueil, menu);

		if (mDisplayFavoriteSync) {
			// Index 1 is the second item of R.menu.accueil, so this depends on that menu's item
			// order.
			MenuItem itemSync = menu.getItem(1);
			itemSync.setIcon(R.drawable.nav_fav_synch_button);
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so after the edit page has saved a new first name, a profile page
		// here shows the updated value.
		if (mWebViewInfo.getUrl() != null && mWebViewInfo.getUrl().contains("profil.html") && mAppUser != null) {
			mWebViewInfo.loadUrl("javascript:appendText('" + escapeJs(DataManager.getInstance(mContext).getAppUser().getFirstName()) + "')");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The sync action is handled only when mDisplayFavoriteSync is set; every other case goes
		// to Consts.handlingOptionMenu, and the result always comes from super.
		if (mDisplayFavoriteSync) {
			switch (item.getItemId()) {
			case R.id.action_fav:
				if (Utils.isNetworkAvailable(mContext)) {

					final ProgressDialog dialog = ProgressDialog.show(mContext, getString(R.string.veuillez_patienter), getString(R.string.synchro_favoris));
					AuvergneTripClient.OnFinishClientListener onFinish = new AuvergneTripClient.OnFinishClientListener() {

						@Override
						public void onFinishClient(boolean response) {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}

					};
					// The listener only closes the progress dialog; it does so whatever the
					// response.
					AuvergneTripClient.getInstance().getFavorites(mContext, onFinish);
				} else {
					Consts.launchInternetErrorDialog(mContext);
				}
				break;

			default:
				Consts.handlingOptionMenu(mContext, item);
				break;
			}
		} else {
			Consts.handlingOptionMenu(mContext, item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a showing dialog from outliving the activity; clearCache(true)
		// removes the cached disk files too.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mWebViewInfo.clearCache(true);
	}

}
