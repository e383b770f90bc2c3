/*
 * A memory record, read from a server JSON object or created blank, that carries text fields, a
 * location, thematic codes and photos. Photos parsed from the server are flagged as registered,
 * while removed photos are tracked in a separate list that starts empty. Two helpers render the
 * thematic codes and the removed photo ids as JSON array text. Custom serialization writes the
 * location's coordinates after the default fields and rebuilds a Location from them on reading.
 */
package com.vallezo.auvergnetrip.model;

import android.location.Location;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Memory implements Serializable {

	/** DATA **/
	private static final long serialVersionUID = -7862920846662897592L;

	// Server response
	private String mIdentifiant;
	private String mTitle;
	private String mDescription;
	private String mOi;
	private String mNamePlace;
	protected transient Location mLocation;
	private String mVisibility;
	private ArrayList<String> mThematics;
	private ArrayList<Photo> mPhotos;
	private ArrayList<Photo> mPhotosRemoved;
	private String mUrlShare;
	private String mCategory_place;

	/** CONSTRUCTOR **/
	public Memory(JSONObject memory) {
		// Each optString field falls back to an empty string when its key is absent.
		mIdentifiant = memory.optString("id");
		mTitle = memory.optString("title");
		mDescription = memory.optString("description");
		mOi = memory.optString("oi");
		mNamePlace = memory.optString("name_place");
		mCategory_place = memory.optString("category_place");
		// optDouble yields NaN for a missing latitude or longitude, and that NaN is stored in the
		// location unchanged.
		Location location = new Location("Webservice Provider");
		location.setLatitude(memory.optDouble("latitude"));
		location.setLongitude(memory.optDouble("longitude"));
		mLocation = location;
		mVisibility = memory.optString("visibility");
		JSONArray thematics = memory.optJSONArray("thematics");
		JSONArray photos = memory.optJSONArray("photos");
		mThematics = new ArrayList<>();
		mPhotos = new ArrayList<>();
		JSONObject currentObject;
		// Each thematic entry is an object whose code string is kept; the photo loop below keeps
		// path_file and id_photo instead.
		for (int i = 0; i < thematics.length(); i++) {
			currentObject = thematics.optJSONObject(i);
			mThematics.add(currentObject.optString("code"));
		}

		for (int i = 0; i < photos.length(); i++) {
			currentObject = photos.optJSONObject(i);
			// Every photo built from the server response gets its registered flag set to true.
			mPhotos.add(new Photo(currentObject.optString("path_file"),
					currentObject.optString("id_photo"), true));
		}

		mUrlShare = memory.optString("url");
		mPhotosRemoved = new ArrayList<>();
	}

	/**
	 * Blank memory: every string is empty, the location sits at 0,0 and all three lists are empty;
	 * only mCategory_place is left null.
	 */
	public Memory() {
		mUrlShare = "";
		mIdentifiant = "";
		mTitle = "";
		mDescription = "";
		mOi = "";
		mNamePlace = "";
		Location location = new Location("Webservice Provider");
		location.setLatitude(0);
		location.setLongitude(0);
		mLocation = location;
		mVisibility = "";
		mThematics = new ArrayList<>();
		mPhotos = new ArrayList<>();
		mPhotosRemoved = new ArrayList<>();
	}

	/** GETTERS AND SETTERS **/
	public String getIdentifiant() {
		return mIdentifiant;
	}

	public void setIdentifiant(String identifiant) {
		this.mIdentifiant = identifiant;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getOi() {
		return mOi;
	}

	public void setOi(String oi) {
		this.mOi = oi;
	}

	public String getNamePlace() {
		return mNamePlace;
	}

	public void setNamePlace(String namePlace) {
		this.mNamePlace = namePlace;
	}

	public String getCategory_place() {
		return mCategory_place;
	}

	public void setCategory_place(String category_place) {
		this.mCategory_place = category_place;
	}

	public Location getLocation() {
		return mLocation;
	}

	public void setLocation(Location location) {
		this.mLocation = location;
	}

	public String getVisibility() {
		return mVisibility;
	}

	public void setVisibility(String visibility) {
		this.mVisibility = visibility;
	}

	public ArrayList<String> getThematics() {
		return mThematics;
	}

	public void setThematics(ArrayList<String> thematics) {
		this.mThematics = thematics;
	}

	public String getThematicsFormated() {
		// The array is built by hand: codes a and b give ["a","b"], and an empty or null list
		// gives [].
		String valueToReturn = "[";
		if (mThematics != null) {
			for (int i = 0; i < mThematics.size(); i++) {
				valueToReturn += "\"" + mThematics.get(i) + "\"";

				if (i < mThematics.size() - 1) {
					valueToReturn += ",";
				}
			}
		}

		valueToReturn += "]";

		return valueToReturn;
	}

	public String getPhotosRemovedFormated() {
		String valueToReturn = "[";
		if (mPhotosRemoved != null) {
			for (int i = 0; i < mPhotosRemoved.size(); i++) {
				valueToReturn += "\"" + mPhotosRemoved.get(i).getIdPhoto()
						+ "\"";

				if (i < mPhotosRemoved.size() - 1) {
					valueToReturn += ",";
				}
			}
		}
		// A length of 1 means only the opening bracket was written, so an empty or null list
		// yields [""] rather than []; ids 7 and 9 give ["7","9"].
		if (valueToReturn.length() == 1) {
			valueToReturn += "\"\"]";
		} else {
			valueToReturn += "]";
		}

		return valueToReturn;
	}

	public ArrayList<Photo> getPhotos() {
		return mPhotos;
	}

	public void setPhotos(ArrayList<Photo> photos) {
		this.mPhotos = photos;
	}

	public ArrayList<Photo> getPhotosRemoved() {
		return mPhotosRemoved;
	}

	public void setPhotosRemoved(ArrayList<Photo> photosRemoved) {
		this.mPhotosRemoved = photosRemoved;
	}

	public String getUrlShare() {
		// A null share url, possible after setUrlShare(null), is returned as an empty string.
		return mUrlShare != null ? mUrlShare : "";
	}

	public void setUrlShare(String urlShare) {
		mUrlShare = urlShare;
	}

	// Location is not serializable : its coordinates are written by hand
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The coordinates follow the default fields in the stream, so readObject has to read them
		// back in the same order.
		out.defaultWriteObject();
		if (mLocation != null) {
			out.writeDouble(mLocation.getLatitude());
			out.writeDouble(mLocation.getLongitude());
		}
	}

	// Rebuilds the location from the coordinates written by writeObject
	private void readObject(ObjectInputStream in) {
		try {
			in.defaultReadObject();
			// Latitude is read before longitude, matching writeObject; the rebuilt location gets
			// an empty provider name rather than the one the constructors use.
			double latitude = in.readDouble();
			double longitude = in.readDouble();
			mLocation = new Location("");
			mLocation.setLatitude(latitude);
			mLocation.setLongitude(longitude);
		} catch (NotActiveException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
