package com.veldavik.mobile.util;

import java.util.Date;
import org.json.JSONArray;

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

	// The parking being set up: zone, space or plate, duration, payment.

	private static ParkerSession parkerSession;
	private static ParkerSession selectedZone;
	private static ParkerSession parentZone;
	private static ArrayList<ShortcutOption> shortcuts;
	private static String spaceNumber;
	private static String lpn;
	private static String state;
	private static String sessionId;
	private static int duration;
	private static Date endTime;
	private static Date serverTime;
	private static ShortcutOption selectedRate;
	private static String billingTypeId;
	private static String pendingOfferId;
	private static boolean activeSession;
	private static String returnActivity;
	private static boolean loadingSession;
	private static boolean refreshNeeded;
	private static String zoneId;
	private static String spaceId;
	private static JSONArray zones;

	/**
	 * The zone verified on the zone screen: it is the parking's zone and the selected zone.
	 */
	public static void setZone(ZoneObject zone) {
		parkerSession = zone;
		selectedZone = zone;
	}

	public static ZoneObject getZone() {
		return parkerSession instanceof ZoneObject ? (ZoneObject) parkerSession : null;
	}

	/**
	 * The zone of the parking being set up.
	 */
	public static ParkerSession getParkerSession() {
		return parkerSession;
	}

	/**
	 * The zone the space screen parks in: the parking's zone, or the zone a space was verified as.
	 */
	public static ParkerSession getSelectedZone() {
		return selectedZone;
	}

	public static void setSelectedZone(ParkerSession zone) {
		selectedZone = zone;
	}

	/**
	 * The zone chosen before a space was verified as a zone of its own; null after a new zone.
	 */
	public static ParkerSession getParentZone() {
		return parentZone;
	}

	public static void setParentZone(ParkerSession zone) {
		parentZone = zone;
	}

	/**
	 * The rate shortcuts of the parking being set up, from the last shortcut load.
	 */
	public static ArrayList<ShortcutOption> getShortcuts() {
		return shortcuts;
	}

	public static void setShortcuts(ArrayList<ShortcutOption> options) {
		shortcuts = options;
	}

	public static String getSpaceNumber() {
		return spaceNumber;
	}

	public static void setSpaceNumber(String number) {
		spaceNumber = number;
	}

	public static String getLpn() {
		return lpn;
	}

	public static void setLpn(String plate) {
		lpn = plate;
	}

	public static String getState() {
		return state;
	}

	public static void setState(String plateState) {
		state = plateState;
	}

	public static void setSessionId(String id) {
		sessionId = id;
	}

	/**
	 * The chosen duration in seconds, 0 when an end time is chosen instead.
	 */
	public static int getDuration() {
		return duration;
	}

	public static void setDuration(int seconds) {
		duration = seconds;
	}

	/**
	 * The chosen end time, null when a duration is chosen instead.
	 */
	public static Date getEndTime() {
		return endTime;
	}

	public static void setEndTime(Date time) {
		endTime = time;
	}

	public static void setServerTime(Date time) {
		serverTime = time;
	}

	public static void setSelectedRate(ShortcutOption rate) {
		selectedRate = rate;
	}

	/**
	 * How the parking is paid: "1" card, "2" zone cash, "3" validation, "5" PayPal.
	 */
	public static String getBillingTypeId() {
		return billingTypeId;
	}

	public static void setBillingTypeId(String id) {
		billingTypeId = id;
	}

	/**
	 * The parts the parking is paid in: billingtypeid, amountincents and offerid each (zone cash).
	 */
	private static JSONArray payments = new JSONArray();

	public static JSONArray getPayments() {
		return payments;
	}

	public static void setPayments(JSONArray parts) {
		payments = parts;
	}

	public static String getPendingOfferId() {
		return pendingOfferId;
	}

	public static void setPendingOfferId(String offerId) {
		pendingOfferId = offerId;
	}

	/**
	 * Whether a parking is paid for and waits to be started by the session screen.
	 */
	public static boolean hasActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(boolean waiting) {
		activeSession = waiting;
	}

	public static boolean hasPaymentCard() {
		return hasPaymentCard;
	}

	/**
	 * The screen the payment screen returns to, by class name; null for its default.
	 */
	public static String getReturnActivity() {
		return returnActivity;
	}

	public static void setReturnActivity(String activity) {
		returnActivity = activity;
	}

	public static void setLoadingSession(boolean loading) {
		loadingSession = loading;
	}

	public static void setRefreshNeeded(boolean needed) {
		refreshNeeded = needed;
	}

	/**
	 * The zone and space of the session being extended.
	 */
	public static void setZoneId(String id) {
		zoneId = id;
	}

	public static void setSpaceId(String id) {
		spaceId = id;
	}

	/**
	 * The zones near the parker, for validation; null when not known.
	 */
	public static JSONArray getZones() {
		return zones;
	}

	public static void setZones(JSONArray nearZones) {
		zones = nearZones;
	}

	/**
	 * The businesses around the parking being validated (PartnerUtils): its validation partners,
	 * and those the parker may ask to validate.
	 */
	private static ArrayList<PartnerSite> partnerSites;
	private static ArrayList<PartnerSite> sites;

	public static ArrayList<PartnerSite> getPartnerSites() {
		return partnerSites;
	}

	public static void setPartnerSites(ArrayList<PartnerSite> partners) {
		partnerSites = partners;
	}

	public static ArrayList<PartnerSite> getSites() {
		return sites;
	}

	public static void setSites(ArrayList<PartnerSite> businesses) {
		sites = businesses;
	}

	/**
	 * Whether the parker chose to ask the business at the index to validate.
	 */
	public static void setSiteActive(int index, boolean active) {
		sites.get(index).active = active;
	}

	/**
	 * The validation code the parker pays with (billing type "3").
	 */
	private static String validationCode;

	public static String getValidationCode() {
		return validationCode;
	}

	public static void setValidationCode(String code) {
		validationCode = code;
	}

	/**
	 * The zone cash offers the parker holds, as the zone cash list last showed them.
	 */
	private static ArrayList<ZoneCashOffer> offers;

	public static void setOffers(ArrayList<ZoneCashOffer> heldOffers) {
		offers = heldOffers;
	}

	/**
	 * When the zone cash screen's parking ends, as it was when the parking was submitted.
	 */
	private static String extendUntil;

	public static void setExtendUntil(String endTime) {
		extendUntil = endTime;
	}
}
