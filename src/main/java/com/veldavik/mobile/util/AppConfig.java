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
}
