/*
 * Holds a favorite id and whether it is to be removed, and renders that pair as a one-line JSON
 * request body with the language fixed to FR.
 */
package com.vallezo.auvergnetrip.model;

import java.io.Serializable;

public class ActionFavorite implements Serializable {

	/** DATA **/
	private static final long serialVersionUID = 1L;
	private String mIdFavorite;
	private boolean mMustDeleteIt;

	/** CONSTRUCTOR **/
	public ActionFavorite(String idFavorite, boolean mustDeleteIt) {
		mIdFavorite = idFavorite;
		mMustDeleteIt = mustDeleteIt;
	}

	/** GETTERS AND SETTERS **/
	public String getIdFavorite() {
		return mIdFavorite;
	}

	public void setIdFavorite(String idFavorite) {
		mIdFavorite = idFavorite;
	}

	public boolean isMustDeleteIt() {
		return mMustDeleteIt;
	}

	public void setMustDeleteIt(boolean mustDeleteIt) {
		mMustDeleteIt = mustDeleteIt;
	}

	public String getActionFormated() {
		String action;
		if (mMustDeleteIt) {
			action = "delete";
		} else {
			action = "add";
		}
		// Example: id 42 with mMustDeleteIt true gives {"id":"42","lang":"FR","action":"delete"},
		// and with false the action is "add".
		return "{\"id\":\"" + mIdFavorite + "\",\"lang\":\"FR\",\"action\":\""
				+ action + "\"}";
	}

}
