package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * A plate the parker used lately (AppPrefs.getRecentLpns).
 */
public class RecentPlate {

	private final JSONObject json;

	public RecentPlate(JSONObject json) {
		this.json = json;
	}

	public String getLpn() {
		return json.optString("lpn");
	}

	public String getState() {
		return json.optString("state");
	}
}
