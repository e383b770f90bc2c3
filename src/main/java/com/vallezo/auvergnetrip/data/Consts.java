package com.vallezo.auvergnetrip.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;
import com.vallezo.auvergnetrip.R;
import com.vallezo.auvergnetrip.activities.ActivityMyAccount;
import com.vallezo.auvergnetrip.activities.InformationWebView;
import com.vallezo.auvergnetrip.model.User;
import com.elletor.utils.Utils;

/**
 * Addresses, fixed lists and shared helpers of the app.
 */
public class Consts {

	/**
	 * Server root with its trailing slash, from the system property "auvergnetrip.server".
	 */
	public static final String BASE_URL = System.getProperty("auvergnetrip.server", "http://auvergnetrip.example/");
	/**
	 * SITE_URL and every web service address rely on BASE_URL ending in a slash.
	 */
	public static final String SITE_URL = BASE_URL + "site/";
	public static final String SITE_URL_REMOVE_ACCOUNT = SITE_URL + "menu/mon-compte/suppression-de-compte.html";

	/** WEBSERVICES **/
	public static final String LOGIN_URL = BASE_URL + "ws/login";
	/**
	 * All web service addresses are built from BASE_URL, so the server property moves them
	 * together.
	 */
	public static final String SIGNUP_URL = BASE_URL + "ws/signup";
	public static final String GET_FAVORITES_URL = BASE_URL + "ws/favorites/get";
	public static final String SET_FAVORITES_URL = BASE_URL + "ws/favorites/set";
	public static final String GET_OI_NEAR_URL = BASE_URL + "ws/oi/near";
	public static final String GET_FICHE_TRIP_URL = BASE_URL + "ws/fiche-trip";
	public static final String GET_MEMORIES_URL = BASE_URL + "ws/memories";
	public static final String GET_MEMORY_URL = BASE_URL + "ws/memory";
	public static final String CREATE_MEMORY_URL = BASE_URL + "ws/memory/create";
	public static final String EDIT_MEMORY_URL = BASE_URL + "ws/memory/edit";
	public static final String DEL_MEMORY_URL = BASE_URL + "ws/memory/delete";
	public static final String FORGOTTEN_PASSWORD_URL = BASE_URL + "ws/password";

	/**
	 * Set when the screens must close one after the other; each resumed screen clears it.
	 */
	public static boolean QUIT_APPLICATION = false;

	/**
	 * Category id = position; position 0 stands for all categories.
	 */
	public static final String[] CATEGORIES = { "Toutes", "Restauration", "H\u00e9bergement",
			"Patrimoine", "Nature", "Loisirs", "\u00c9v\u00e9nements" };

	/**
	 * Position 0 is the spinner's placeholder, position i names CATEGORIES[i].
	 */
	public static final String[] CATEGORIES_ADD_PLACE = { "Cat\u00e9gorie", "Restauration",
			"H\u00e9bergement", "Patrimoine", "Nature", "Loisirs", "\u00c9v\u00e9nements" };

	/**
	 * Drawable names of the place icons, by category id.
	 */
	public static final String[] OI_ICON_NAMES = { "oi_icon_manger", "oi_icon_manger",
			"oi_icon_dormir", "oi_icon_patrimoine", "oi_icon_nature", "oi_icon_loisirs",
			"oi_icon_evenements" };

	/**
	 * Theme codes sent to the server; theme tag n is THEMATICS_NAMES[n - 1].
	 */
	public static final String[] THEMATICS_NAMES = { "gastronomie", "patrimoine", "nature",
			"sport", "famille", "culture", "detente", "insolite", "romantique", "festif",
			"aventure" };

	/** FONTS (assets) **/
	public static final String FONT_PATH = "fonts/Font-Regular.ttf";
	public static final String FONT_PATH_BOLD = "fonts/Font-Bold.ttf";
	public static final String FONT_PATH_ITALIC = "fonts/Font-Italic.ttf";

	/**
	 * Id of a category name sent by the server, 0 when the name is unknown.
	 */
	public static int getIdFromCategories(String category) {
		// The search starts at 1 because "Toutes" is not a server category, so a name equal to it
		// still gives 0.
		for (int i = 1; i < CATEGORIES.length; i++) {
			// The match is exact, case and accents included; a null name gives 0 since
			// equals(null) is false.
			if (CATEGORIES[i].equals(category)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Website page listing the places of a category (0 = all), for the app user.
	 */
	public static String getSiteUrlOfCategory(Context context, int id) {
		// Without a user the address ends in "uid=" with nothing after it.
		return SITE_URL + "offres.html?categorie=" + id + "&uid=" + getUid(context);
	}

	/**
	 * Tells the user that there is no internet connection.
	 */
	public static void launchInternetErrorDialog(Context context) {
		// The dialog is built on the given context, so it must be one that can show windows, such
		// as an activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Attention");
		builder.setMessage("Aucune connexion internet."
				+ " Veuillez v\u00e9rifier votre connexion et r\u00e9essayer.");
		builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Items of the menus "accueil" and "new_accueil": the website menu, the favourites page and
	 * the account screen. Other items are left to the caller.
	 */
	public static void handlingOptionMenu(Context context, MenuItem item) {
		Intent i;
		// Unlisted ids do nothing, so the caller can still handle them afterwards.
		switch (item.getItemId()) {
		case R.id.action_menu:
			// Website pages need the network; the account screen below opens without checking it.
			if (Utils.isNetworkAvailable(context)) {
				i = new Intent(context, InformationWebView.class);
				i.putExtra(InformationWebView.ARGUMENT_URL, SITE_URL + "accueil.html?uid=" + getUid(context));
				context.startActivity(i);
			} else {
				launchInternetErrorDialog(context);
			}
			break;
		case R.id.action_fav:
			if (Utils.isNetworkAvailable(context)) {
				i = new Intent(context, InformationWebView.class);
				i.putExtra(InformationWebView.ARGUMENT_URL, SITE_URL + "mes-favoris.html?uid=" + getUid(context));
				context.startActivity(i);
			} else {
				launchInternetErrorDialog(context);
			}
			break;
		case R.id.action_account:
			i = new Intent(context, ActivityMyAccount.class);
			context.startActivity(i);
			break;
		}
	}

	/**
	 * Uid of the app user, "" without one.
	 */
	private static String getUid(Context context) {
		User user = DataManager.getInstance(context).getAppUser();
		// A missing user gives "" so the URLs built from it never contain "null".
		return (user == null) ? "" : user.getUid();
	}
}
