/*
 * A nearby place, read from a server JSON object or built from a City, carrying a float distance
 * in metres to the current position. The JSON keys for the commune and url fields differ from the
 * ones OI reads, and here the distance is kept without rounding. compareTo orders purely by that
 * distance, so sorted instances come nearest first.
 */
package com.vallezo.auvergnetrip.model;

import android.location.Location;

import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.utils.GPSTracker;

import java.io.Serializable;

import org.json.JSONObject;

public class OINear implements Serializable, Comparable<OINear> {

	/** DATA **/
	private static final long serialVersionUID = 1L;
	private String mModified;
	private String mId;
	private double mLatitude;
	private double mLongitude;
	private String mTitle;
	private String mCommune;
	private int mIdCategory; // (cf. item "category" returned by webservices
								// responses)
	private String mUrlOnline;
	private float mDistance; // in meter

	/** CONSTRUCTOR **/
	public OINear(JSONObject oi) {
		mModified = oi.optString("modified");
		mId = oi.optString("id");
		mLatitude = oi.optDouble("lat");
		mLongitude = oi.optDouble("long");
		mTitle = oi.optString("title");
		// The commune comes from the city key, and the online url below comes from the url key.
		mCommune = oi.optString("city");
		mIdCategory = Consts.getIdFromCategories(oi.optString("category"));
		mUrlOnline = oi.optString("url");

		// Without a current position the distance is 0, so all such places compare as equal.
		if (GPSTracker.getInstance(null).getLocation() != null) {
			mDistance = getLocation().distanceTo(
					GPSTracker.getInstance(null).getLocation());
		} else {
			mDistance = 0;
		}
	}

	/**
	 * Builds a place from a City; with a city, its coordinates must parse as doubles.
	 */
	public OINear(String id, String title, City city, int idCategory) {
		mId = id;
		mTitle = title;
		if (city != null) {
			// Double.parseDouble throws NumberFormatException on unparsable text and
			// NullPointerException on null, as left by a City built without a GPS fix.
			mLatitude = Double.parseDouble(city.getLat());
			mLongitude = Double.parseDouble(city.getLng());
			mCommune = city.getName();
			// Without a fix the distance is 0, as for places read from the server.
			Location here = GPSTracker.getInstance(null).getLocation();
			mDistance = (here != null) ? getLocation().distanceTo(here) : 0;
		} else {
			// A null city gives coordinates 0,0, an empty commune and a distance of 1, which sorts
			// after places whose distance is 0.
			mLatitude = 0;
			mLongitude = 0;
			mCommune = "";
			mDistance = 1;
		}
		// mModified is not set by this constructor and stays null.
		mIdCategory = idCategory;
		mUrlOnline = "";
	}

	/** GETTERS AND SETTERS **/
	public String getModified() {
		return mModified;
	}

	public void setModified(String modified) {
		this.mModified = modified;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getCommune() {
		return mCommune;
	}

	public void setCommune(String commune) {
		this.mCommune = commune;
	}

	public int getIdCategory() {
		return mIdCategory;
	}

	public void setIdCategory(int idCategory) {
		this.mIdCategory = idCategory;
	}

	public String getUrlOnline() {
		return mUrlOnline;
	}

	public void setUrlOnline(String urlOnline) {
		this.mUrlOnline = urlOnline;
	}

	public float getDistance() {
		return mDistance;
	}

	public String getDistanceFormated() {
		// Float division, then truncation: 850.9 gives "à 850 m" and 1234.7 gives "à 1 km".
		int distanceKm = (int) (mDistance / 1000);
		return distanceKm == 0 ? "\u00e0 " + Integer.toString((int) mDistance)
				+ " m" : "\u00e0 "
				+ Integer.toString(distanceKm) + " km";
	}

	public void setDistance(float distance) {
		mDistance = distance;
	}

	@Override
	public boolean equals(Object o) {
		return this.getId().equals(((OINear) o).getId());
	}

	public Location getLocation() {
		Location loc = new Location("GPS");
		loc.setLatitude(this.getLatitude());
		loc.setLongitude(this.getLongitude());
		return loc;
	}

	@Override
	public int compareTo(OINear another) {
		// Unlike OI, there is no title fallback when no position is known.
		if (this.getDistance() < another.getDistance())
			return -1;
		else if (this.getDistance() > another.getDistance())
			return 1;
		else
			return 0;
	}
}
