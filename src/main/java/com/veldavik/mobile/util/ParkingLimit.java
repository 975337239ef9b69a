package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * A zone's parking limit, in seconds and in minutes (as text, as the server sends them).
 */
public class ParkingLimit {

	private final JSONObject json;

	public ParkingLimit(JSONObject json) {
		this.json = json;
	}

	public String getSeconds() {
		return json.has("seconds") ? json.optString("seconds") : null;
	}

	public String getMinutes() {
		return json.optString("minutes", "0");
	}
}
