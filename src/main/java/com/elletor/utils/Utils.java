package com.elletor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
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

	/**
	 * Reads a serialised object from the app's private file of that name.
	 *
	 * @return the object, or null when nothing was saved under that name
	 */
	public static Object load(String name, Context context) throws IOException, ClassNotFoundException {
		ObjectInputStream in;
		try {
			in = new ObjectInputStream(context.openFileInput(name));
		} catch (FileNotFoundException e) {
			// A missing file means nothing was saved under that name yet, so callers get null
			// instead of an error.
			return null;
		}
		// The stream is closed even when reading fails or the stored class cannot be found.
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Writes a serialisable object to the app's private file of that name, replacing it.
	 */
	public static void save(Object object, String name, Context context) throws IOException {
		// MODE_PRIVATE overwrites any earlier content of the file rather than appending to it.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, which counts as offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String encodeStringToMd5(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two hex digits with a leading zero, so 10 gives "0a" and the
				// result is always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// On failure callers get "", never null.
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Opens the url in the browser.
	 */
	public static void openWebURL(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * Whole asset file as a UTF-8 string; "" when it cannot be read.
	 */
	public static String getStringFromAssets(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				// Reading goes on until -1, so an asset longer than one 4096-byte buffer is still
				// joined whole.
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				return new String(out.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
