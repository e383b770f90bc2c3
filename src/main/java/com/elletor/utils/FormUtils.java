package com.elletor.utils;

import android.util.Patterns;

public class FormUtils {
	/**
	 * True for a well-formed e-mail address; false for null or empty.
	 */
	public static boolean isValidEmail(String email) {
		// The null test comes first because the matcher cannot take null.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
