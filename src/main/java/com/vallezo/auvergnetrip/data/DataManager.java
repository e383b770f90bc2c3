package com.vallezo.auvergnetrip.data;

import android.content.Context;

import com.vallezo.auvergnetrip.model.ActionFavorite;
import com.vallezo.auvergnetrip.model.City;
import com.vallezo.auvergnetrip.model.Memory;
import com.vallezo.auvergnetrip.model.OI;
import com.vallezo.auvergnetrip.model.OINear;
import com.vallezo.auvergnetrip.model.User;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient;
import com.vallezo.auvergnetrip.webservices.AuvergneTripClient.OnFinishClientListener;
import com.elletor.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the data shared by the screens: app user, favourites, nearby places, cities and
 * memories. A favourites list once handed out is never changed here: each change builds a new
 * list.
 */
public class DataManager {

	/**
	 * Number of favourites shown on the home screen.
	 */
	private static final int NB_FAVORITES_HOME = 3;

	/**
	 * Built once, by the first getInstance; the test base clears this field by reflection, so it
	 * must keep this name.
	 */
	private static DataManager mInstance = null;

	/** DATA **/
	private User mAppUser;
	/**
	 * Every list field is replaced by a new list, never changed in place, and is never null.
	 */
	private ArrayList<OI> mFavorites = new ArrayList<OI>();
	private ArrayList<OINear> mOiNear = new ArrayList<OINear>();
	private ArrayList<City> mCities = new ArrayList<City>();
	private String mContentMyMemories = "";
	private Memory mCurrentMemory;
	private boolean mIsGeolocalised = false;

	private DataManager() {
	}

	/**
	 * The context is used only by the first call, to load the saved favourites; later calls ignore
	 * it.
	 */
	public static DataManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DataManager();
			mInstance.loadFavorites(context);
		}
		return mInstance;
	}

	/** APP USER **/
	public User getAppUser() {
		return mAppUser;
	}

	public void setAppUser(User appUser) {
		mAppUser = appUser;
	}

	/**
	 * Builds the user from a login or sign-up answer and saves it as "appUser", so that the
	 * splash screen can log in again.
	 */
	public void populateAppUser(Context context, JSONObject response, String firstName,
			String lastName, String login, String password, String fbId) {
		mAppUser = new User(response, firstName, lastName, login, password, fbId);
		try {
			// A failed save is only printed; the user stays set for this run but the splash screen
			// cannot log it in next time.
			Utils.save(mAppUser, "appUser", context);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forgets the user, its saved copy and its favourites.
	 */
	public void logoutAppUser(Context context) {
		mAppUser = null;
		// A new list rather than clear(), so lists already handed out keep their contents.
		mFavorites = new ArrayList<OI>();
		context.deleteFile("appUser");
	}

	/** FAVORITES **/
	public ArrayList<OI> getFavorites() {
		return mFavorites;
	}

	public void setFavorites(ArrayList<OI> favorites) {
		// Null becomes an empty list, so getFavorites never returns null, including after a load
		// that found nothing.
		mFavorites = (favorites == null) ? new ArrayList<OI>() : favorites;
	}

	/**
	 * The first favourites, in list order, shown on the home screen.
	 */
	public ArrayList<OI> getFavoritesHome() {
		// Copied because subList is a view of mFavorites. With 5 favourites this gives positions 0
		// to 2; with 2 it gives both.
		return new ArrayList<OI>(mFavorites.subList(0,
				Math.min(NB_FAVORITES_HOME, mFavorites.size())));
	}

	/**
	 * Reads a fiche-trip answer: with replace the places become the favourites, otherwise they
	 * are added to them. The list is sorted and saved as "Favorites".
	 */
	public void populateFavorites(Context context, JSONArray response, boolean replace) {
		// Works on a copy so that a list already handed out is never changed.
		ArrayList<OI> favorites = replace ? new ArrayList<OI>() : new ArrayList<OI>(mFavorites);
		if (response != null) {
			for (int i = 0; i < response.length(); i++) {
				JSONObject json = response.optJSONObject(i);
				if (json != null) {
					OI oi = new OI(context, json);
					// Duplicates, within the answer or against kept favourites, are dropped using
					// OI equality.
					if (!favorites.contains(oi)) {
						favorites.add(oi);
					}
				}
			}
		}
		// The order is OI's own compareTo, not the answer's order.
		Collections.sort(favorites);
		mFavorites = favorites;
		saveFavorites(context);
	}

	/**
	 * Applies favourite changes accepted (or queued) for the server: deleted ones are removed
	 * here, added ones are fetched with getFicheTrip, which calls onFinish. With nothing to fetch
	 * onFinish is called at once.
	 */
	public void editFavorite(Context context, ActionFavorite[] actions,
			OnFinishClientListener onFinish) {
		ArrayList<OI> favorites = new ArrayList<OI>(mFavorites);
		ArrayList<String> idsToAdd = new ArrayList<String>();
		for (int i = 0; i < actions.length; i++) {
			String id = actions[i].getIdFavorite();
			// The position is looked up in the working copy, so a delete earlier in the same batch
			// is taken into account.
			int position = getPositionOfFavorite(favorites, id);
			if (actions[i].isMustDeleteIt()) {
				if (position != -1) {
					favorites.remove(position);
				}
				// A delete cancels an add of the same id queued earlier in this batch.
				idsToAdd.remove(id);
			} else if (position == -1 && !idsToAdd.contains(id)) {
				idsToAdd.add(id);
			}
		}
		// Deletions are saved before the fetch starts, so they are kept even if getFicheTrip
		// fails.
		mFavorites = favorites;
		saveFavorites(context);

		if (idsToAdd.size() == 0) {
			// Called synchronously, before editFavorite returns.
			onFinish.onFinishClient(true);
		} else {
			AuvergneTripClient.getInstance().getFicheTrip(context, idsToAdd, onFinish);
		}
	}

	/**
	 * Adds or removes one favourite, as the action says.
	 */
	public void editFavorite(Context context, OI favorite, ActionFavorite action) {
		ArrayList<OI> favorites = new ArrayList<OI>(mFavorites);
		if (action.isMustDeleteIt()) {
			// Uses OI equality; this does nothing when the favourite is absent.
			favorites.remove(favorite);
		} else if (!favorites.contains(favorite)) {
			favorites.add(favorite);
			// Sorting happens only after an add, because removing an element keeps the order.
			Collections.sort(favorites);
		}
		mFavorites = favorites;
		saveFavorites(context);
	}

	private int getPositionOfFavorite(ArrayList<OI> favorites, String id) {
		for (int i = 0; i < favorites.size(); i++) {
			if (favorites.get(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Starts from the favourites saved by an earlier run, so that changes queued while offline
	 * apply to them and a failed download falls back on them.
	 */
	@SuppressWarnings("unchecked")
	private void loadFavorites(Context context) {
		try {
			// When nothing is saved, load gives null, which setFavorites turns into an empty list.
			// A failed read leaves the empty list from the field initialiser.
			setFavorites((ArrayList<OI>) Utils.load("Favorites", context));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A failed save is only printed; the in-memory list keeps the change.
	 */
	private void saveFavorites(Context context) {
		try {
			Utils.save(mFavorites, "Favorites", context);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** OI NEAR **/
	public ArrayList<OINear> getOiNear() {
		return mOiNear;
	}

	/**
	 * Reads the places of the "oi" array of an OI-near answer's other_info, nearest first.
	 */
	public void populateOINear(Context context, JSONObject otherInfo) {
		ArrayList<OINear> oiNear = new ArrayList<OINear>();
		// A missing other_info or "oi" gives an empty list. Entries that are not objects are
		// skipped.
		JSONArray ois = (otherInfo == null) ? null : otherInfo.optJSONArray("oi");
		if (ois != null) {
			for (int i = 0; i < ois.length(); i++) {
				JSONObject json = ois.optJSONObject(i);
				if (json != null) {
					oiNear.add(new OINear(json));
				}
			}
		}
		// "Nearest first" relies on OINear's compareTo.
		Collections.sort(oiNear);
		mOiNear = oiNear;
	}

	/** CITIES **/
	public ArrayList<City> getCities() {
		return mCities;
	}

	/**
	 * Reads assets/cities.json, an array of {"name","lat","lng","insee"}.
	 */
	public void populateCities(Context context) {
		ArrayList<City> cities = new ArrayList<City>();
		try {
			// If the file does not parse, mCities becomes an empty list.
			JSONArray array = new JSONArray(Utils.getStringFromAssets(context, "cities.json"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				if (json != null) {
					cities.add(new City(json));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mCities = cities;
	}

	/**
	 * Position in getCities of the city shown with exactly that name, -1 when there is none.
	 */
	public int getPositionOfCityWithName(String name) {
		for (int i = 0; i < mCities.size(); i++) {
			// The match is on toString, so it depends on how City prints itself, not on a name
			// field.
			if (mCities.get(i).toString().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** MEMORIES **/
	/**
	 * Keeps the HTML content of other_info in a memories answer.
	 */
	public void setContentMyMemories(JSONObject response) {
		JSONObject otherInfo = response.optJSONObject("other_info");
		// optString gives "" for a missing key, so the content is never null.
		mContentMyMemories = (otherInfo == null) ? "" : otherInfo.optString("content");
	}

	public String getContentMyMemories() {
		return mContentMyMemories;
	}

	public Memory getCurrentMemory() {
		return mCurrentMemory;
	}

	public void setCurrentMemory(Memory memory) {
		mCurrentMemory = memory;
	}

	/**
	 * Reads the memory of a memory answer into the current memory.
	 */
	public void populateMemory(Context context, JSONObject response) {
		setCurrentMemory(new Memory(response.optJSONObject("memory")));
	}

	/** LOCATION **/
	public void setGeolocalised(boolean isGeolocalised) {
		mIsGeolocalised = isGeolocalised;
	}
}
