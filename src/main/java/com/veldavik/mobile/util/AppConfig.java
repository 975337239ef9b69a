package com.veldavik.mobile.util;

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
}
