/*
 * Wraps one shared HTTP client that posts form parameters to the app's server endpoints and
 * reports each outcome to the caller through a boolean listener. Requests that act for a signed-in
 * user add its uid when DataManager holds one. JSON-object responses must carry "code" 200; their
 * payload is then handed to DataManager, and any other code leads to showErrorCodeNot200. Some
 * calls chain: getFavorites first replays queued favourite actions through editFavorite, then
 * getAllFavorites passes the returned ids to getFicheTrip, and deleteMemory reloads the list with
 * getMemories. On network failure, login, getAllFavorites and both editFavorite variants fall back
 * to objects serialized through Utils under "appUser", "Favorites" and "actionFavorites".
 */
package com.vallezo.auvergnetrip.webservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.model.ActionFavorite;
import com.vallezo.auvergnetrip.model.Memory;
import com.vallezo.auvergnetrip.model.OI;
import com.vallezo.auvergnetrip.model.Photo;
import com.vallezo.auvergnetrip.model.User;
import com.vallezo.auvergnetrip.utils.ExceptionHandler;
import com.vallezo.auvergnetrip.utils.GPSTracker;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton; every request returns at once and reports later through its listener, so callers must
 * not expect DataManager to be updated when a method returns.
 */
public class AuvergneTripClient {

	/**
	 * Receives true when the request succeeded or an offline fallback stood in for it, and false
	 * otherwise.
	 */
	public interface OnFinishClientListener {
		public void onFinishClient(boolean response);
	}

	/**
	 * Same callback shape, but it carries a string instead of a success flag.
	 */
	public interface OnFinishClientListenerWithStringResponse {
		public void onFinishClient(String response);
	}

	/**
	 * Shared by every request, so the timeout set in the constructor applies to all of them.
	 */
	private AsyncHttpClient client;
	/**
	 * Created on the first getInstance call and then reused for the life of the process.
	 */
	private static AuvergneTripClient mInstance = null;

	private AuvergneTripClient() {
		client = new AsyncHttpClient();
		// The value is in milliseconds, so requests give up after 20 seconds and go to their
		// onFailure branch.
		client.setTimeout(20000);
	}

	public static AuvergneTripClient getInstance() {
		if (mInstance == null) {
			mInstance = new AuvergneTripClient();
		}
		return mInstance;
	}

	/**
	 * Sends either a hashed password or fbId, never both: a null password selects the fbid field.
	 * On success DataManager builds the app user from the response; on network failure a user
	 * saved earlier under "appUser" stands in for the server.
	 */
	public void login(final Context context, final String userName, final String password,
			final String fbId, final OnFinishClientListener onFinish) {
		RequestParams params = new RequestParams();
		params.put("mail", userName);
		if (password != null) {
			// Only the MD5 hash leaves the device, while the plain password is still passed to
			// populateAppUser on success.
			params.put("password", Utils.encodeStringToMd5(password));
		} else {
			params.put("fbid", fbId);
		}
		client.post(Consts.LOGIN_URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optInt("code") != 200) {
							showErrorCodeNot200(context, response);
							onFinish.onFinishClient(false);
						} else {
							// Login collects no names, so empty strings are passed where signup
							// passes the first and last name.
							DataManager.getInstance(context).populateAppUser(context, response,
									"", "", userName, password, fbId);
							onFinish.onFinishClient(true);
						}

					}

					@Override
					public void onFailure(Throwable throwable) {
						// A saved user counts as a successful login, so the listener gets true
						// even though the server was never reached.
						try {
							User savedUser = (User) Utils.load("appUser",
									context);
							if (savedUser != null) {
								DataManager.getInstance(context).setAppUser(savedUser);
								onFinish.onFinishClient(true);
							} else {
								onFinish.onFinishClient(false);
							}
						} catch (IOException e) {
							e.printStackTrace();
							onFinish.onFinishClient(false);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							onFinish.onFinishClient(false);
						}
						// The failure is reported whether or not the cached user was found.
						ExceptionHandler.handleException(context, new Exception(
								throwable));
					}
				});
	}

	/**
	 * Uses the same password-or-fbid rule as login, but there is no offline fallback: a network
	 * failure always ends in the unknown-error dialog and false.
	 */
	public void signup(final Context context, final String firstname, final String lastname,
			final String email, final String password, final String fbId,
			final OnFinishClientListener onFinish) {
		RequestParams params = new RequestParams();
		params.put("firstname", firstname);
		params.put("lastname", lastname);
		params.put("mail", email);
		if (password != null) {
			params.put("password", Utils.encodeStringToMd5(password));
		} else {
			params.put("fbid", fbId);
		}
		client.post(Consts.SIGNUP_URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optInt("code") != 200) {
							showErrorCodeNot200(context, response);
							onFinish.onFinishClient(false);
						} else {
							DataManager.getInstance(context).populateAppUser(context, response,
									firstname, lastname, email, password, fbId);
							onFinish.onFinishClient(true);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						launchUnknownErrorDialog(context);
						ExceptionHandler.handleException(context, new Exception(
								throwable));
						onFinish.onFinishClient(false);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Flushes the offline queue of favourite actions before downloading the list. For example,
	 * three queued actions are copied into a three-element array, the queue file is deleted, all
	 * three go out in one editFavorite request, and the download follows.
	 */
	public void getFavorites(final Context context, final OnFinishClientListener onFinish) {
		try {
			final ArrayList<ActionFavorite> actions = 
					(ArrayList<ActionFavorite>) Utils.load(
					"actionFavorites", context);

			// Without network, or with a missing or empty queue, no replay is tried and the queue
			// file is left untouched.
			if (Utils.isNetworkAvailable(context) && actions != null && actions.size() != 0) {
				ActionFavorite[] favs = new ActionFavorite[actions.size()];
				for (int i = 0; i < actions.size(); i++) {
					favs[i] = actions.get(i);
				}
				// The queue is sent once: a failed send queues the changes again.
				context.deleteFile("actionFavorites");

				// The replay's result flag is ignored: once this listener runs, the full list is
				// fetched either way.
				editFavorite(context, new OnFinishClientListener() {

					@Override
					public void onFinishClient(boolean response) {
						getAllFavorites(context, onFinish);
					}
				}, favs);
			} else {
				getAllFavorites(context, onFinish);
			}
		} catch (IOException e) {
			// An unreadable queue is skipped and the favourites are still downloaded.
			e.printStackTrace();
			getAllFavorites(context, onFinish);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			getAllFavorites(context, onFinish);
		}

	}

	/**
	 * Downloads the favourite ids for the user, then getFicheTrip fetches their details and calls
	 * onFinish. On network failure the list saved under "Favorites" is used instead.
	 */
	private void getAllFavorites(final Context context, final OnFinishClientListener onFinish) {
		RequestParams params = new RequestParams();
		if (DataManager.getInstance(context).getAppUser() != null) {
			params.put("uid", DataManager.getInstance(context).
					getAppUser().getUid());
		}

		client.post(Consts.GET_FAVORITES_URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optInt("code") != 200) {
							showErrorCodeNot200(context, response);
							onFinish.onFinishClient(false);
						} else {
							// The "cookies" object is expected to hold the "fav" array that
							// getFicheTrip reads, and onFinish is passed along so the listener
							// fires only after the details arrive.
							getFicheTrip(context, response.optJSONObject("cookies"), onFinish);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						try {
							ArrayList<OI> savedFavs = (ArrayList<OI>) Utils.load("Favorites",
									context);
							if (savedFavs != null) {
								DataManager.getInstance(context).setFavorites(savedFavs);
								onFinish.onFinishClient(true);
							} else {
								onFinish.onFinishClient(false);
							}
						} catch (IOException e) {
							e.printStackTrace();
							onFinish.onFinishClient(false);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							onFinish.onFinishClient(false);
						}
						ExceptionHandler.handleException(context, new Exception(
								throwable));
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Asks the server for points near the current GPS fix and lets DataManager store the
	 * "other_info" part of the reply. Without a usable fix no request is sent: the user is warned
	 * and the listener gets false.
	 */
	public void getOINear(final Context context, final OnFinishClientListener onFinish) {
		RequestParams params = new RequestParams();
		Location location = GPSTracker.getInstance(context).getLocation();

		// A latitude of exactly 0 is treated the same as having no fix.
		if (location == null || location.getLatitude() == 0) {
			QuickAlert alert = new QuickAlert(context);
			alert.createNeutralMessage(
					"Attention",
					"Aucun r\u00e9sultat"
							+ " "
							+ "\u00e0"
							+ " proximit\u00e9."
							+ " Veuillez activer vos param\u00e8tres de localisation");
			onFinish.onFinishClient(false);
		} else {
			// Coordinates go out as Double.toString text, so 45.7772 is sent as "45.7772".
			params.put("lat", Double.toString(location.getLatitude()));
			params.put("lng", Double.toString(location.getLongitude()));
			client.post(Consts.GET_OI_NEAR_URL, params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							if (response.optInt("code") != 200) {
								showErrorCodeNot200(context, response);
								onFinish.onFinishClient(false);
							} else {
								DataManager.getInstance(context).populateOINear(context,
										response.optJSONObject("other_info"));
								onFinish.onFinishClient(true);
							}
						}

						@Override
						public void onFailure(Throwable throwable) {
							launchUnknownErrorDialog(context);
							ExceptionHandler.handleException(context, new Exception(
									throwable));
							onFinish.onFinishClient(false);
						}
					});
		}
	}

	/**
	 * Sends any number of favourite actions in one request as the text {"fav":[A,B]}, where A and
	 * B are each action's formatted form. With no actions the body is {"fav":[]}.
	 */
	public void editFavorite(final Context context, final OnFinishClientListener onFinish,
			final ActionFavorite... favorites) {
		RequestParams params = new RequestParams();
		if (DataManager.getInstance(context).getAppUser() != null) {
			params.put("uid", DataManager.getInstance(context).
					getAppUser().getUid());
		}

		String actions = "{\"fav\":[";

		for (int i = 0; i < favorites.length; i++) {
			actions += favorites[i].getActionFormated();
			// A comma goes only between items, so the last one has no trailing comma.
			if (i < favorites.length - 1) {
				actions += ",";
			}
		}
		actions += "]}";

		params.put("action_fav", actions);
		client.post(Consts.SET_FAVORITES_URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optInt("code") != 200) {
							showErrorCodeNot200(context, response);
							onFinish.onFinishClient(false);
						} else {
							// On success DataManager applies the actions locally and receives
							// onFinish, so the listener is not called from here.
							DataManager.getInstance(context).editFavorite(context, favorites,
									onFinish);
						}
					}

					// Offline path: the actions are added to the stored queue and also applied
					// locally, so the user sees the change at once and getFavorites replays it
					// later.
					@Override
					public void onFailure(Throwable throwable) {
						try {
							ArrayList<ActionFavorite> savedActions =
									(ArrayList<ActionFavorite>) Utils.load(
									"actionFavorites", context);
							// A missing queue file loads as null, so a new queue is started.
							if (savedActions == null) {
								savedActions = new ArrayList<ActionFavorite>();
							}
							for (int i = 0; i < favorites.length; i++) {
								savedActions.add(favorites[i]);
							}
							// DataManager gets onFinish here as well, so the listener is reached
							// the same way as on success; the queue is saved after the local
							// update.
							DataManager.getInstance(context).editFavorite(context, favorites,
									onFinish);
							Utils.save(savedActions, "actionFavorites", context);
						} catch (IOException e) {
							e.printStackTrace();
							launchUnknownErrorDialog(context);
							onFinish.onFinishClient(false);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							launchUnknownErrorDialog(context);
							onFinish.onFinishClient(false);
						}

						ExceptionHandler.handleException(context, new Exception(
								throwable));
					}
				});
	}

	/**
	 * Toggles one point: if it is already a favourite, a delete action is built, otherwise an add
	 * action, and it is sent as a one-item {"fav":[...]} body.
	 */
	public void editFavorite(final Context context, final OnFinishClientListener onFinish,
			final OI favorite) {
		RequestParams params = new RequestParams();
		if (DataManager.getInstance(context).getAppUser() != null) {
			params.put("uid", DataManager.getInstance(context).
					getAppUser().getUid());
		}

		boolean deleteAction = false;
		// Membership is decided by the list's contains, so it depends on how OI defines equality.
		if (DataManager.getInstance(context).getFavorites().contains(favorite)) {
			deleteAction = true;
		}

		final ActionFavorite actionFav = new ActionFavorite(favorite.getId(), deleteAction);

		String actions = "{\"fav\":[";
		actions += actionFav.getActionFormated();
		actions += "]}";

		params.put("action_fav", actions);
		client.post(Consts.SET_FAVORITES_URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optInt("code") != 200) {
							showErrorCodeNot200(context, response);
							onFinish.onFinishClient(false);
						} else {
							// The local list changes only after the server accepts, and only then
							// is the listener told true.
							DataManager.getInstance(context).editFavorite(context, favorite,
									actionFav);
							onFinish.onFinishClient(true);
						}
					}

					// Unlike the varargs variant, this path reports true itself after queueing the
					// action and applying it locally, so an offline toggle looks like a success to
					// the caller.
					@Override
					public void onFailure(Throwable throwable) {
						try {
							ArrayList<ActionFavorite> savedActions =
									(ArrayList<ActionFavorite>) Utils.
									load("actionFavorites", context);
							if (savedActions == null) {
								savedActions = new ArrayList<ActionFavorite>();
							}
							savedActions.add(actionFav);
							DataManager.getInstance(context).editFavorite(context, favorite,
									actionFav);
							Utils.save(savedActions, "actionFavorites", context);
							onFinish.onFinishClient(true);
						} catch (IOException e) {
							e.printStackTrace();
							launchUnknownErrorDialog(context);
							onFinish.onFinishClient(false);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							launchUnknownErrorDialog(context);
							onFinish.onFinishClient(false);
						}

						ExceptionHandler.handleException(context, new Exception(
								throwable));
					}
				});
	}

	/**
	 * Builds a JSON array of quoted ids from the "fav" array of the favourites reply, posts it,
	 * and stores the returned details as favourites. For example, fav [{"id":"12"},{"id":"7"}]
	 * gives ["12","7"].
	 */
	public void getFicheTrip(final Context context, JSONObject favoritesIds,
			final OnFinishClientListener onFinish) {
		RequestParams params = new RequestParams();

		String ids = "[";

		if (favoritesIds != null) {
			JSONArray array_ids = favoritesIds.optJSONArray("fav");
			for (int i = 0; i < array_ids.length(); i++) {
				ids += ("\"" + array_ids.optJSONObject(i).optString("id") + "\"");
				if (i < array_ids.length() - 1) {
					ids += ",";
				}
			}
		}

		// A length of 1 means only "[" was written and no id was added, so [""] is sent rather
		// than [].
		if (ids.length() == 1) {
			ids += "\"\"]";
		} else {
			ids += "]";
		}

		// array_ids is sent only when a user is loaded; otherwise the request carries no
		// parameters.
		if (DataManager.getInstance(context).getAppUser() != null) {
			params.put("array_ids", ids);
		}

		client.post(Consts.GET_FICHE_TRIP_URL, params,
				new JsonHttpResponseHandler() {
					// This reply is a bare JSON array with no code field, so it goes straight to
					// populateFavorites. The true flag separates this path from the id-list
					// overload, which passes false.
					@Override
					public void onSuccess(JSONArray response) {
						DataManager.getInstance(context).populateFavorites(context, response,
								true);
						onFinish.onFinishClient(true);
					}

					@Override
					public void onFailure(Throwable throwable) {
						launchUnknownErrorDialog(context);
						ExceptionHandler.handleException(context, new Exception(
								throwable));
						onFinish.onFinishClient(false);
					}
				});
	}

	/**
	 * Same request as the overload above, but the ids come from a plain list. A null or empty list
	 * also produces [""].
	 */
	public void getFicheTrip(final Context context, ArrayList<String> ids,
			final OnFinishClientListener onFinish) {
		RequestParams params = new RequestParams();

		String oisFormated = "[";

		if (ids != null) {
			for (int i = 0; i < ids.size(); i++) {
				oisFormated += ("\"" + ids.get(i) + "\"");
				if (i < ids.size() - 1) {
					oisFormated += ",";
				}
			}
		}

		if (oisFormated.length() == 1) {
			oisFormated += "\"\"]";
		} else {
			oisFormated += "]";
		}

		if (DataManager.getInstance(context).getAppUser() != null) {
			params.put("array_ids", oisFormated);
		}

		client.post(Consts.GET_FICHE_TRIP_URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONArray response) {
						DataManager.getInstance(context).populateFavorites(context, response,
								false);
						onFinish.onFinishClient(true);
					}

					@Override
					public void onFailure(Throwable throwable) {
						launchUnknownErrorDialog(context);
						ExceptionHandler.handleException(context, new Exception(
								throwable));
						onFinish.onFinishClient(false);
					}

				});
	}

	/**
	 * Loads the user's memories and hands the whole JSON reply to DataManager through
	 * setContentMyMemories.
	 */
	public void getMemories(final Context context, final OnFinishClientListener onFinish) {
		RequestParams params = new RequestParams();

		if (DataManager.getInstance(context).getAppUser() != null) {
			params.put("uid", DataManager.getInstance(context).
					getAppUser().getUid());
		}

		client.post(Consts.GET_MEMORIES_URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optInt("code") != 200) {
							showErrorCodeNot200(context, response);
							onFinish.onFinishClient(false);
						} else {
							DataManager.getInstance(context)
									.setContentMyMemories(response);
							onFinish.onFinishClient(true);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						launchUnknownErrorDialog(context);
						ExceptionHandler.handleException(context, new Exception(
								throwable));
						onFinish.onFinishClient(false);
					}
				});
	}

	/**
	 * Creates a memory, or edits one when isInEditMode is set, which also picks the edit URL and
	 * adds the removed-photo list and the memory id. New photo files are attached as multipart
	 * parameters.
	 */
	public void createMemory(final Context context, Memory memory, boolean isInEditMode,
			final boolean isOutdoorMemory, final OnFinishClientListener onFinish) {
		RequestParams params = new RequestParams();

		if (DataManager.getInstance(context).getAppUser() != null) {
			params.put("uid", DataManager.getInstance(context).
					getAppUser().getUid());
		}
		params.put("title", memory.getTitle());
		params.put("description", memory.getDescription());
		params.put("name_place", memory.getNamePlace());

		// A linked point id wins. category_place is sent only when the id is null or empty, so the
		// two are never sent together.
		if (memory.getOi() == null || memory.getOi().equals("")) {
			params.put("category_place", memory.getCategory_place());
		} else {
			params.put("oi", memory.getOi());
		}

		// Coordinates are optional: a memory without a location sends neither field.
		if (memory.getLocation() != null) {
			params.put("longitude", Double.toString(memory.getLocation().getLongitude()));
			params.put("latitude", Double.toString(memory.getLocation().getLatitude()));
		}

		params.put("visibility", memory.getVisibility());

		params.put("thematics", memory.getThematicsFormated());

		if (isInEditMode) {
			params.put("photos", memory.getPhotosRemovedFormated());
			params.put("id", memory.getIdentifiant());

		}
		// Photos are sent under keys "1", "2", ... matching their position in the list
		int j = 0;
		ArrayList<Photo> photos = memory.getPhotos();
		for (int i = 0; i < photos.size(); i++) {
			// j counts every photo, including those not uploaded, so keys follow list positions.
			// With photos [registered, new, new], the keys used are "2" and "3".
			j++;
			// Photos marked registered are not attached again.
			if (!photos.get(i).isRegistered()) {

				File file = new File(photos.get(i).getPathFile());

				try {
					params.put(j + "", file);
				} catch (FileNotFoundException e) {
					// A missing photo fails the upload rather than sending the memory without it.
					e.printStackTrace();
					launchUnknownErrorDialog(context);
					onFinish.onFinishClient(false);
					return;
				}

			}

		}

		client.post((isInEditMode) ? Consts.EDIT_MEMORY_URL
				: Consts.CREATE_MEMORY_URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optInt("code") != 200) {
							showErrorCodeNot200(context, response);
							onFinish.onFinishClient(false);
						} else {
							// An outdoor memory lowers the user's outdoor counter by one, for
							// example from 3 to 2, and only after the server accepts it.
							if (isOutdoorMemory) {
								DataManager.getInstance(context).getAppUser()
										.setNbMemoriesOutdoor(
												DataManager.getInstance(context)
														.getAppUser()
														.getNbMemoriesOutdoor() - 1);
							}

							// The share URL is stored on DataManager's current memory, not on the
							// memory parameter.
							JSONObject otherInfo = response.optJSONObject("other_info");
							if (otherInfo != null) {
								DataManager.getInstance(context).getCurrentMemory()
										.setUrlShare(otherInfo.optString("url"));
							}
							onFinish.onFinishClient(true);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						launchUnknownErrorDialog(context);
						ExceptionHandler.handleException(context,
								new Exception(throwable));
						onFinish.onFinishClient(false);
					}
				});
	}

	/**
	 * Deletes a memory and, on success, chains into getMemories, so the listener fires only after
	 * the refreshed list is stored.
	 */
	public void deleteMemory(final Context context, final String idSouvenir,
			final OnFinishClientListener onFinish) {
		RequestParams params = new RequestParams();
		if (DataManager.getInstance(context).getAppUser() != null) {
			params.put("uid", DataManager.getInstance(context).
					getAppUser().getUid());
		}
		params.put("id", idSouvenir);
		client.post(Consts.DEL_MEMORY_URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optInt("code") != 200) {
							showErrorCodeNot200(context, response);
							onFinish.onFinishClient(false);
						} else {
							getMemories(context, onFinish);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						launchUnknownErrorDialog(context);
						ExceptionHandler.handleException(context, new Exception(
								throwable));
						onFinish.onFinishClient(false);
					}
				});
	}

	/**
	 * Fetches one memory by id and lets DataManager parse it with populateMemory.
	 */
	public void getMemory(final Context context, final String idSouvenir,
			final OnFinishClientListener onFinish) {
		RequestParams params = new RequestParams();
		if (DataManager.getInstance(context).getAppUser() != null) {
			params.put("uid", DataManager.getInstance(context).
					getAppUser().getUid());
		}
		params.put("id", idSouvenir);

		client.post(Consts.GET_MEMORY_URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optInt("code") != 200) {
							showErrorCodeNot200(context, response);
							onFinish.onFinishClient(false);
						} else {
							DataManager.getInstance(context).populateMemory(context, response);
							onFinish.onFinishClient(true);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						launchUnknownErrorDialog(context);
						ExceptionHandler.handleException(context, new Exception(
								throwable));
						onFinish.onFinishClient(false);
					}
				});
	}

	/**
	 * Needs no signed-in user: only the mail address is sent, and success is just the 200 code.
	 */
	public void requestNewPassword(final Context context, String mail,
			final OnFinishClientListener onFinish) {
		RequestParams params = new RequestParams();
		params.put("mail", mail);

		client.post(Consts.FORGOTTEN_PASSWORD_URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response.optInt("code") != 200) {
							showErrorCodeNot200(context, response);
							onFinish.onFinishClient(false);
						} else {
							onFinish.onFinishClient(true);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						launchUnknownErrorDialog(context);
						ExceptionHandler.handleException(context, new Exception(
								throwable));
						onFinish.onFinishClient(false);
					}
				});
	}

	/**
	 * Shows only the first entry of the reply's "details" array, with the property as the title
	 * and the message as the body, both passed through translateError.
	 */
	private void showErrorCodeNot200(Context context, JSONObject response) {
		JSONObject err = null;

		JSONArray details = response.optJSONArray("details");
		if (details != null) {
			err = details.optJSONObject(0);
		}
		// Without details there is nothing to show but the unknown error.
		if (err == null) {
			launchUnknownErrorDialog(context);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title = translateError(err.optString("property"));
		String message = translateError(err.optString("message"));

		// The check runs after translation. "fbid" has no entry in translateError, so it stays as
		// it is, while "this value is invalid." has already become "Ce champ est incorrect.", so
		// this pair is replaced by the account-creation prompt.
		if (title.equals("fbid") && message.equals("Ce champ est incorrect.")) {
			title = "Attention";
			message = "Veuillez cr\u00e9er un compte avant de vous connecter avec votre identifiant Facebook";
		}

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Matches after trimming and lowercasing, so " This value is invalid. " becomes "Ce champ est
	 * incorrect.". Text with no entry comes back unchanged, untrimmed, and an absent field read by
	 * optString stays "".
	 */
	private String translateError(String message) {
		if (message.trim().toLowerCase().equals("this value not found.")) {
			message = "Ce compte n'existe pas. Veuillez pr\u00e9alablement cr\u00e9er votre compte.";
		} else if (message.trim().toLowerCase().equals("this value is already used.")) {
			message = "Cette valeur est d\u00e9j\u00e0 utilis\u00e9e.";
		} else if (message.trim().toLowerCase().equals("this value should not be blank.")) {
			message = "Ce champ est obligatoire.";
		} else if (message.trim().toLowerCase().equals("this value is invalid.")) {
			message = "Ce champ est incorrect.";
		} else if (message.trim().toLowerCase().equals("token")) {
			message = "token";
		} else if (message.trim().toLowerCase().equals("uid")) {
			message = "User id";
		} else if (message.trim().toLowerCase().equals("oi")) {
			message = "ID Offre touristique";
		} else if (message.trim().toLowerCase().equals("category_place")) {
			message = "Cat\u00e9gorie du lieu";
		} else if (message.trim().toLowerCase().equals("name_place")) {
			message = "Nom du lieu";
		} else if (message.trim().toLowerCase().equals("visibility")) {
			message = "visibility";
		} else if (message.trim().toLowerCase().equals("title")) {
			message = "Titre";
		} else if (message.trim().toLowerCase().equals("description")) {
			message = "Description";
		} else if (message.trim().toLowerCase().equals("longitude")) {
			message = "Longitude";
		} else if (message.trim().toLowerCase().equals("latitude")) {
			message = "Latitude";
		} else if (message.trim().toLowerCase().equals("id")) {
			message = "ID";
		} else if (message.trim().toLowerCase().equals("slug")) {
			message = "Identifiant textuel";
		} else if (message.trim().toLowerCase().equals("active")) {
			message = "Actif ?";
		} else if (message.trim().toLowerCase().equals("lastname")) {
			message = "Nom";
		} else if (message.trim().toLowerCase().equals("firstname")) {
			message = "Pr\u00e9nom";
		} else if (message.trim().toLowerCase().equals("mail")) {
			message = "Adresse e-mail";
		} else if (message.trim().toLowerCase().equals("password")) {
			message = "Mot de passe";
		}
		return message;
	}

	/**
	 * Static, so code outside this client can use it too. Showing a dialog can throw, for instance
	 * when the context is not a running activity, so the exception is reported instead of
	 * propagating.
	 */
	public static void launchUnknownErrorDialog(Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Attention");
			builder.setMessage("Une erreur inconnue s'est produite."
					+ " Veuillez v\u00e9rifier votre connexion internet.");
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
			builder.show();
		} catch (Exception e) {
			ExceptionHandler.handleException(context, e);
			e.printStackTrace();
		}
	}
}
