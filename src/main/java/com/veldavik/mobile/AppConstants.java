package com.veldavik.mobile;

/**
 * Names the older app's parts share.
 */
public class AppConstants {

	/**
	 * The preferences file of the app's stored settings (util.AppPrefs).
	 */
	public static final String PREFS_NAME = "ppprefs";
}
