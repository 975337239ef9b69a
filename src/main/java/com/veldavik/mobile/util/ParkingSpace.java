package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * A space of a zone on the map: its number, where it is, and its status (0 free, 1 occupied) with
 * the seconds its parking has left.
 */
public class ParkingSpace {

	private final JSONObject json;

	public ParkingSpace(JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
	}

	public int getNumber() {
		return json.optInt("number");
	}

	public int getStatus() {
		return "free".equals(json.optString("status")) ? 0 : 1;
	}

	public long getTimeRemaining() {
		return json.optLong("timeremaining");
	}

	public Double getLatitude() {
		return json.has("latitude") ? json.optDouble("latitude") : null;
	}

	public Double getLongitude() {
		return json.has("longitude") ? json.optDouble("longitude") : null;
	}
}
