/*
 * A serializable city holding its name, coordinates and insee code as strings, filled either from
 * a JSON object or from the current GPS position.
 */
package com.vallezo.auvergnetrip.model;

import android.location.Location;

import com.vallezo.auvergnetrip.utils.GPSTracker;

import java.io.Serializable;

import org.json.JSONObject;

public class City implements Serializable {

	/** DATA **/
	private static final long serialVersionUID = 1L;
	private String mName;
	private String mLat;
	private String mLng;
	private String mInsee;

	/** CONSTRUCTOR **/
	public City(JSONObject city) {
		// optString gives an empty string for any missing key, so none of these fields is null
		// after this constructor.
		this.mName = city.optString("name");
		this.mLat = city.optString("lat");
		this.mLng = city.optString("lng");
		this.mInsee = city.optString("insee");
	}

	public City() {
		mName = "";
		Location loc = GPSTracker.getInstance(null).getLocation();
		// Without a fix only the name is set; lat, lng and insee stay null, which callers parsing
		// the coordinates must allow for.
		if (loc != null) {
			mLat = Double.toString(loc.getLatitude());
			mLng = Double.toString(loc.getLongitude());
			mInsee = "";
		}
	}

	/** GETTERS AND SETTERS **/
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getLat() {
		return mLat;
	}

	public void setLat(String lat) {
		this.mLat = lat;
	}

	public String getLng() {
		return mLng;
	}

	public void setLng(String lng) {
		this.mLng = lng;
	}

	public String getInsee() {
		return mInsee;
	}

	public void setInsee(String insee) {
		this.mInsee = insee;
	}

	@Override
	public String toString() {
		return this.mName;
	}
}
