/*
 * Static helpers for checking the platform version and getting an alert dialog builder; the
 * private constructor keeps the class from being instantiated.
 */
package com.cyrilix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

final class Utils {

	private Utils() {
		//This should not be instanced
	}

	/**
	 * True when the device's API level is below Honeycomb (API 11).
	 */
	static boolean underHoneyComb() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}
	
	@SuppressLint("NewApi")
	static AlertDialog.Builder getDialogBuilder(Context context) {
		return underHoneyComb() ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context);
	}

}
