package com.veldavik.mobile.util;

import com.veldavik.mobile.net.ContactMethod;
import com.veldavik.mobile.transit.model.ZoneEntry;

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

	// Sign-up and login.

	private static ContactMethod contactMethod;
	private static String phoneNumber;
	private static String emailAddress;
	private static boolean pinReset;
	private static boolean pinRequired;
	private static boolean loggedIn;
	private static boolean profileComplete;
	private static boolean zoneCashSetUp;
	private static boolean goingToPayment;
	private static boolean hasOffers;
	private static boolean reloadRequired;
	private static boolean zonesLoaded;
	private static ArrayList<ParkerEntry> parkerEntries;
	private static ArrayList<ZoneEntry> zoneEntries;

	/**
	 * How the verification code is sent: text, call or email.
	 */
	public static ContactMethod getContactMethod() {
		return contactMethod;
	}

	public static void setContactMethod(ContactMethod method) {
		contactMethod = method;
	}

	/**
	 * The phone number being verified, digits only.
	 */
	public static String getPhoneNumber() {
		return phoneNumber;
	}

	public static void setPhoneNumber(String number) {
		phoneNumber = number;
	}

	/**
	 * The email address being verified.
	 */
	public static String getEmailAddress() {
		return emailAddress;
	}

	public static void setEmailAddress(String address) {
		emailAddress = address;
	}

	/**
	 * Whether the PIN screen resets a forgotten PIN rather than creating the first one.
	 */
	public static boolean isPinReset() {
		return pinReset;
	}

	public static void setPinReset(boolean reset) {
		pinReset = reset;
	}

	public static void setPinRequired(boolean required) {
		pinRequired = required;
	}

	public static boolean isLoggedIn() {
		return loggedIn;
	}

	public static void setLoggedIn(boolean isLoggedIn) {
		loggedIn = isLoggedIn;
	}

	public static boolean isProfileComplete() {
		return profileComplete;
	}

	public static boolean isZoneCashSetUp() {
		return zoneCashSetUp;
	}

	public static void setGoingToPayment(boolean going) {
		goingToPayment = going;
	}

	public static void setHasOffers(boolean offers) {
		hasOffers = offers;
	}

	public static void setReloadRequired(boolean required) {
		reloadRequired = required;
	}

	public static void setZonesLoaded(boolean loaded) {
		zonesLoaded = loaded;
	}

	/**
	 * The signed-in parker's active parking sessions, the latest last.
	 */
	public static ArrayList<ParkerEntry> getParkerEntries() {
		return parkerEntries;
	}

	public static void setParkerEntries(ArrayList<ParkerEntry> entries) {
		parkerEntries = entries;
	}

	/**
	 * The signed-in rider's active transit entries, the latest last.
	 */
	public static ArrayList<ZoneEntry> getZoneEntries() {
		return zoneEntries;
	}

	public static void setZoneEntries(ArrayList<ZoneEntry> entries) {
		zoneEntries = entries;
	}
}
