package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * A business by the zones around a parking, as the server sends it: one of the validation
 * partners, or one the parker may ask to validate (active when the parker chose to ask it).
 */
public class PartnerSite {

	private final JSONObject json;

	public boolean active;

	public PartnerSite(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		return json.optString("name");
	}

	public String getAddress() {
		return json.optString("address");
	}

	/**
	 * How near the business is to its zone: 100 at the zone, 0 from a kilometre on.
	 */
	public int getProximity() {
		return Math.max(0, 100 - json.optInt("distance") / 10);
	}
}
