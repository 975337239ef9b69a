package com.veldavik.mobile.util;

import java.util.ArrayList;

/**
 * The older app's state for the running process, shared by its screens.
 */
public class SessionManager {

	private static String appVersion;
	private static boolean ready;
	private static ArrayList<Country> cachedCountries;
	private static boolean hasPaymentCard;
	private static boolean termsRequired;
	private static boolean showPrivacy;

	public static String getAppVersion() {
		return appVersion;
	}

	public static void setAppVersion(String version) {
		appVersion = version;
	}

	/**
	 * Set once the signed-in user's data is synced.
	 */
	public static void setReadyFlag(boolean isReady) {
		ready = isReady;
	}

	public static void setCachedCountries(ArrayList<Country> countries) {
		cachedCountries = countries;
	}

	public static void setHasPaymentCard(boolean hasCard) {
		hasPaymentCard = hasCard;
	}

	public static void setTermsRequired(boolean required) {
		termsRequired = required;
	}

	public static void setShowPrivacy(boolean show) {
		showPrivacy = show;
	}
}
