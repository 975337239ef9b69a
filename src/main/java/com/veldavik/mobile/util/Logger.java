/*
 * Writes debug-level lines to the Android log, by default under one fixed tag.
 */
package com.veldavik.mobile.util;

import android.util.Log;

/**
 * The older app's debug log.
 */
public class Logger {

	private static final String TAG = "Mobile";

	public static void log(String message) {
		log(TAG, message);
	}

	public static void log(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}
}
