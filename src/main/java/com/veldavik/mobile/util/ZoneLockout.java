package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * A time when the zone takes no parking, with the title and text shown to the parker.
 */
public class ZoneLockout {

	private final JSONObject json;

	public ZoneLockout(JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getDescription() {
		return json.optString("description");
	}
}
