/*
 * A point of interest read from a server JSON object, with its distance to the device computed
 * once, at construction. When a current position is known, the distance is measured to it and
 * setGeolocalised(true) is called on the DataManager instance; otherwise the distance is 0.
 * compareTo orders by that distance, or by title when no position is available at comparison time,
 * and equals rests on the id alone.
 */
package com.vallezo.auvergnetrip.model;

import android.content.Context;
import android.location.Location;

import com.vallezo.auvergnetrip.data.Consts;
import com.vallezo.auvergnetrip.data.DataManager;
import com.vallezo.auvergnetrip.utils.GPSTracker;

import java.io.Serializable;

import org.json.JSONObject;

public class OI implements Serializable, Comparable<OI> {

	/** DATA **/
	private static final long serialVersionUID = 1L;
	private String mModified;
	private String mId;
	private double mLatitude;
	private double mLongitude;
	private String mTitle;
	private String mCommune;
	private String mPhone;
	private int mIdCategory; // (cf. item "category" returned by webservices
								// responses)
	private String mThumb;
	private String mUrlOnline;
	private String mContentHtml;
	private int mDistance; // in meter

	/** CONSTRUCTOR **/
	public OI(Context context, JSONObject oi) {
		mModified = oi.optString("modified");
		mId = oi.optString("id");
		mLatitude = oi.optDouble("lat");
		mLongitude = oi.optDouble("long");
		mTitle = oi.optString("title");
		mCommune = oi.optString("commune");
		mPhone = oi.optString("phone");
		// The category text is turned into an int id by Consts, and the raw text is not kept.
		mIdCategory = Consts.getIdFromCategories(oi.optString("category"));
		mThumb = oi.optString("thumb");
		mUrlOnline = oi.optString("url_online");
		mContentHtml = oi.optString("content_html");

		// A temporary Location built from the parsed coordinates, used only for the distance
		// below.
		Location loc = new Location("GPS");
		loc.setLatitude(mLatitude);
		loc.setLongitude(mLongitude);

		if (GPSTracker.getInstance(null).getLocation() != null) {
			// distanceTo gives metres as a float, and the cast truncates it, so 1234.9 becomes
			// 1234.
			mDistance = (int) loc.distanceTo(GPSTracker.getInstance(null)
					.getLocation());
			DataManager.getInstance(context).setGeolocalised(true);
		} else {
			mDistance = 0;
		}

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

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String phone) {
		this.mPhone = phone;
	}

	public int getIdCategory() {
		return mIdCategory;
	}

	public void setIdCategory(int idCategory) {
		this.mIdCategory = idCategory;
	}

	public String getThumb() {
		return mThumb;
	}

	public void setThumb(String thumb) {
		this.mThumb = thumb;
	}

	public String getUrlOnline() {
		return mUrlOnline;
	}

	public void setUrlOnline(String urlOnline) {
		this.mUrlOnline = urlOnline;
	}

	public String getContentHtml() {
		return mContentHtml;
	}

	public void setContentHtml(String contentHtml) {
		this.mContentHtml = contentHtml;
	}

	public int getDistance() {
		return mDistance;
	}

	public void setDistance(int distance) {
		mDistance = distance;
	}

	public String getDistanceFormated() {
		// Integer division picks the unit: 850 gives "à 850 m", while 1500 and 1999 both give "à 1
		// km" because kilometres are truncated.
		int distanceKm = mDistance / 1000;
		return distanceKm == 0 ? "\u00e0 " + Integer.toString(mDistance) + " m"
				: "\u00e0 " + Integer.toString(distanceKm) + " km";
	}

	@Override
	public boolean equals(Object o) {
		// Compares ids only; the argument is cast without a type check, so it must be an OI.
		return this.getId().equals(((OI) o).getId());
	}

	public Location getLocation() {
		// A new Location is built on each call, so changing the returned object does not affect
		// this one.
		Location loc = new Location("GPS");
		loc.setLatitude(this.getLatitude());
		loc.setLongitude(this.getLongitude());
		return loc;
	}

	@Override
	public int compareTo(OI another) {

		// The position is checked at comparison time, while mDistance was fixed at construction;
		// items built without a fix all hold 0.
		if (GPSTracker.getInstance(null).getLocation() == null)
			return this.getTitle().compareTo(another.getTitle());

		if (this.getDistance() < another.getDistance())
			return -1;
		else if (this.getDistance() > another.getDistance())
			return 1;
		else
			return 0;
	}

}
