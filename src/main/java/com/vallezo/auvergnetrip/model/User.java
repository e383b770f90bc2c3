/*
 * A user account built from a server login response plus values supplied by the caller.
 * Caller-given names win over the account's firstname and lastname when they are non-empty, while
 * uid, share url and memory count come from the response. Identity is the uid, and equals and
 * hashCode both use it.
 */
package com.vallezo.auvergnetrip.model;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable {

	/** DATA **/
	private static final long serialVersionUID = 1L;
	private String mLogin;
	private String mFirstName;
	private String mLastName;
	private String mUid;
	private String mFBId;
	private String mUrlShare;
	private int mNbMemoriesOutdoor;

	private String mPassword;
	private boolean mIsFromFacebook;

	/** CONSTRUCTOR **/
	public User(JSONObject user) {
		// Passing empty strings makes both names come from the account object and leaves login,
		// password and Facebook id empty.
		this(user, "", "", "", "", "");
	}

	public User(JSONObject user, String firstName, String lastName,
			String login, String password, String fbId) {
		// A null response leaves every field at its default: null strings, 0 memories and a false
		// flag.
		if (user != null) {
			mLogin = login;

			mFirstName = firstName;
			mLastName = lastName;

			mUid = user.optJSONObject("user").optString("uid");

			mUrlShare = user.optJSONObject("other_info")
					.optJSONObject("account").optString("url_share");

			// An empty firstName argument falls back to the account value; any other value is
			// kept, and the last name works the same way below.
			if (mFirstName.equals("")) {
				mFirstName = user.optJSONObject("other_info")
						.optJSONObject("account").optString("firstname");
			}

			if (mLastName.equals("")) {
				mLastName = user.optJSONObject("other_info")
						.optJSONObject("account").optString("lastname");
			}

			mNbMemoriesOutdoor = user.optJSONObject("other_info")
					.optJSONObject("account").optInt("nb_memories_outdoor");

			mFBId = fbId;
			mPassword = password;
			// The flag read by isPrivate is false after construction and changes only through
			// setIsPrivate.
			mIsFromFacebook = false;
		}
	}

	/** GETTERS AND SETTERS **/

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String login) {
		this.mLogin = login;
	}

	public int getNbMemoriesOutdoor() {
		return mNbMemoriesOutdoor;
	}

	public void setNbMemoriesOutdoor(int nbMemoriesOutdoor) {
		this.mNbMemoriesOutdoor = nbMemoriesOutdoor;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		this.mUid = uid;
	}

	public String getFBId() {
		return mFBId;
	}

	public void setFBId(String fbId) {
		this.mFBId = fbId;
	}

	public boolean isPrivate() {
		return mIsFromFacebook;
	}

	public void setIsPrivate(boolean isPrivate) {
		this.mIsFromFacebook = isPrivate;
	}

	public String getUrlShare() {
		return mUrlShare;
	}

	public void setUrlShare(String urlShare) {
		mUrlShare = urlShare;
	}

	@Override
	public boolean equals(Object o) {
		// A null uid is never equal to anything, and hashCode returns 0 for it, which keeps the
		// two methods consistent.
		return getUid() != null && getUid().equals(((User) o).getUid());
	}

	@Override
	public int hashCode() {
		return getUid() == null ? 0 : getUid().hashCode();
	}
}
