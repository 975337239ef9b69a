package com.veldavik.mobile.util;

import android.content.Context;

import java.util.Locale;

/**
 * Locale and device region helpers.
 */
public class LocaleHelper {

	/**
	 * True in debug builds: messages then name the backend.
	 */
	public static boolean isDebug = false;

	/**
	 * The device's region, the country of its locale (for example "US").
	 */
	public static String getDeviceId(Context context) {
		return context.getResources().getConfiguration().getLocales().get(0).getCountry();
	}

	/**
	 * A locale from a language tag such as "fr-CA".
	 */
	public static Locale toLocale(String languageTag) {
		return Locale.forLanguageTag(languageTag);
	}
}
