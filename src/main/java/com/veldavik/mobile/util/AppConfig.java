package com.veldavik.mobile.util;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

import org.json.JSONObject;

/**
 * The operator settings the server sends (see AppPrefs.getOperatorSettingsJson). A config made
 * without settings answers the defaults.
 */
public class AppConfig {

	private static final String DEFAULT_TERMS_URL = "file:///android_asset/terms.html";

	private final JSONObject settings;

	public AppConfig() {
		this(new JSONObject());
	}

	public AppConfig(JSONObject settings) {
		this.settings = settings;
	}

	public String getOperatorId() {
		return settings.optString("operatorid", "");
	}

	/**
	 * The oldest app version the operator supports; "" for any.
	 */
	public String getMinVersion() {
		return settings.optString("minversion", "");
	}

	public String getEndpoint() {
		return settings.optString("endpoint", "");
	}

	public String getTermsUrl() {
		return settings.optString("termsurl", DEFAULT_TERMS_URL);
	}

	public boolean isLocationRequired() {
		return settings.optBoolean("locationrequired", false);
	}

	/**
	 * Whether a screen finishes when it opens the next one.
	 */
	public boolean isFinishOnNavigate() {
		return settings.optBoolean("finishonnavigate", false);
	}

	// Sign-up and login.

	public boolean isFacebookLoginEnabled() {
		return settings.optBoolean("facebooklogin", false);
	}

	public boolean isPhoneLoginEnabled() {
		return settings.optBoolean("phonelogin", true);
	}

	public boolean isEmailLoginEnabled() {
		return settings.optBoolean("emaillogin", false);
	}

	/**
	 * Whether the operator runs parking (the zone screens); it does unless it says otherwise.
	 */
	public boolean isParkingEnabled() {
		return settings.optBoolean("parkingenabled", true);
	}

	public boolean isTransitEnabled() {
		return settings.optBoolean("transitenabled", false);
	}

	public boolean isWhitelabel() {
		return settings.optBoolean("whitelabel", false);
	}

	public int getSignupMode() {
		return settings.optInt("signupmode", 0);
	}

	public int getSignupLevel() {
		return settings.optInt("signuplevel", 0);
	}

	public boolean isZoneCashSignup() {
		return settings.optBoolean("zonecashsignup", false);
	}

	/**
	 * Whether the verification screens show a back button.
	 */
	public boolean isBackEnabled() {
		return settings.optBoolean("backenabled", false);
	}

	public String getPrimarySetting() {
		return settings.optString("primarysetting", "");
	}

	public String getSecondarySetting() {
		return settings.optString("secondarysetting", "");
	}

	// Parking.

	/**
	 * How a zone is entered: "regular" (typed), or "dropdown_parent_child" (parent and child lists).
	 */
	public String getZoneInputMode() {
		return settings.optString("zoneinputmode", "regular");
	}

	/**
	 * "no_parent" when the nearest zone picks its parent in the lists.
	 */
	public String getParentMode() {
		return settings.optString("parentmode", "");
	}

	/**
	 * "name" when recent zones are listed by name, otherwise by number.
	 */
	public String getZoneLabelType() {
		return settings.optString("zonelabeltype", "");
	}

	/**
	 * "name" when a zone is shown by its name, otherwise as "number (name)".
	 */
	public String getZoneDisplayMode() {
		return settings.optString("zonedisplaymode", "");
	}

	public boolean isLocationEnabled() {
		return settings.optBoolean("locationenabled", false);
	}

	public String getCountry() {
		return settings.optString("country", "US");
	}

	/**
	 * Whether the plate's state is asked for with the plate.
	 */
	public boolean isStateRequired() {
		return settings.optBoolean("staterequired", false);
	}

	// Payment methods: each status is 1 enabled, -1 hidden, anything else shown disabled.

	/**
	 * Whether the first enabled payment method is chosen at once.
	 */
	public boolean isAutoSelectPayment() {
		return settings.optBoolean("autoselectpayment", false);
	}

	public int zoneCashStatus() {
		return settings.optInt("zonecashstatus", -1);
	}

	public int ccStatus() {
		return settings.optInt("ccstatus", 1);
	}

	public int paypalStatus() {
		return settings.optInt("paypalstatus", -1);
	}

	public int validationStatus() {
		return settings.optInt("validationstatus", -1);
	}

	/**
	 * 1 when the operator takes PayPal.
	 */
	public int getPaypalSupport() {
		return settings.optInt("paypalsupport", paypalStatus() == 1 ? 1 : 0);
	}

	public boolean requiresFullBillingAddress() {
		return settings.optBoolean("fullbillingaddress", false);
	}

	/**
	 * The card brands the operator takes, null when not given.
	 */
	public List<String> getAcceptedCardTypes() {
		JSONArray types = settings.optJSONArray("acceptedcardtypes");
		if (types == null)
			return null;
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < types.length(); i++)
			list.add(types.optString(i));
		return list;
	}

	/**
	 * Whether the session and payment-method screens are this app's (not the fallback ones).
	 */
	public boolean isNewUiEnabled() {
		return settings.optBoolean("newui", true);
	}

	public String getPrivacyUrl() {
		return settings.optString("privacyurl", "file:///android_asset/privacy.html");
	}

	/**
	 * Whether the settings came from the server (a map needs them).
	 */
	public boolean isValid() {
		return settings.has("operatorid");
	}

	// The parker's card on file, kept with the settings (AppPrefs.saveAppConfig).

	public void setCardId(String cardId) {
		put("cardid", cardId);
	}

	public void setCardTail(String cardTail) {
		put("cardtail", cardTail);
	}

	public void setCardType(String cardType) {
		put("cardtype", cardType);
	}

	public void setExpMonth(int expMonth) {
		put("expmonth", expMonth);
	}

	public void setExpYear(int expYear) {
		put("expyear", expYear);
	}

	private void put(String name, Object value) {
		try {
			settings.put(name, value);
		} catch (JSONException e) {
			Logger.log("AppConfig", String.valueOf(e));
		}
	}

	@Override
	public String toString() {
		return settings.toString();
	}

	/**
	 * The languages the app offers, comma-separated locale codes ("en_US,fr_CA"); "" for the
	 * device's.
	 */
	public String getLocales() {
		return settings.optString("locales", "");
	}

	/**
	 * Whether other settings leave out the parking reminders.
	 */
	public boolean hideReminders() {
		return settings.optBoolean("hidereminders", false);
	}

	/**
	 * The page of frequently asked questions; a page of the app when the operator has none.
	 */
	public String getFaqUrl() {
		return settings.optString("faqurl", "file:///android_asset/faq.html");
	}

	// Help.

	/**
	 * The operator's support number; "" when it has none.
	 */
	public String getPhoneNumber() {
		return settings.optString("phonenumber", "");
	}

	/**
	 * Whether the parker may ask from the help screen to have a session fixed.
	 */
	public boolean hasFixSession() {
		return settings.optBoolean("fixsession", false);
	}

	/**
	 * Whether the parker may dispute a ticket from the help screen.
	 */
	public boolean hasDispute() {
		return settings.optBoolean("dispute", false);
	}
}
