/*
 * A serializable photo reference made of a file path, a photo id and a registered flag; Memory
 * sets that flag true for photos read from the server.
 */
package com.vallezo.auvergnetrip.model;

import java.io.Serializable;

public class Photo implements Serializable {

	/** DATA **/
	private static final long serialVersionUID = 1L;
	private String mPathFile;
	/**
	 * Memory.getPhotosRemovedFormated writes this id into its removed-photos array.
	 */
	private String mIdPhoto;
	private boolean mIsRegistered;

	/** CONSTRUCTOR **/
	public Photo(String pathFile, String idPhoto, boolean isRegistered) {
		mPathFile = pathFile;
		mIdPhoto = idPhoto;
		mIsRegistered = isRegistered;
	}

	/** GETTERS AND SETTERS **/
	public String getPathFile() {
		return mPathFile;
	}

	public void setPathFile(String pathFile) {
		this.mPathFile = pathFile;
	}

	public String getIdPhoto() {
		return mIdPhoto;
	}

	public void setIdPhoto(String idPhoto) {
		this.mIdPhoto = idPhoto;
	}

	public boolean isRegistered() {
		return mIsRegistered;
	}

	public void setRegistered(boolean isRegistered) {
		this.mIsRegistered = isRegistered;
	}
}
