package com.elletor.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {
	/**
	 * Converts density independent pixels to their equivalent pixel values
	 *
	 * @param dp The value to be converted
	 * @return The converted value
	 */
	public static int dpToPx(final Resources res, final int dp) {
	    // Fractions are truncated; 10 dp at density 1.5 gives 15 px.
	    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}
}
