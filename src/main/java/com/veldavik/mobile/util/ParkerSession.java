package com.veldavik.mobile.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parking zone as the server describes it (zone verify, zone info, a space verified as a zone):
 * its number and name, its type ("space base" for parking by space, otherwise by plate), its
 * lockouts, its fee settings and the spaces of its map. SessionManager holds the one the parker is
 * parking in.
 */
public class ParkerSession {

	protected final JSONObject json;

	public ParkerSession(JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
	}

	public int getId() {
		return json.optInt("zone_id");
	}

	public String getZoneId() {
		return json.optString("zone_id");
	}

	public String getNumber() {
		return json.optString("zonenumber");
	}

	public String getName() {
		return json.optString("zonename");
	}

	/**
	 * The name shown for the zone in messages: its number and name.
	 */
	public String getDisplayName() {
		return getNumber() + " (" + getName() + ")";
	}

	/**
	 * "space base" when the parker enters a space number, otherwise the plate is entered.
	 */
	public String getType() {
		return json.optString("zonetype");
	}

	/**
	 * 1 when the space number is verified as a zone of its own (see SpaceActivity).
	 */
	public int getMode() {
		return json.optInt("mode");
	}

	public String getAddress() {
		return json.optString("address");
	}

	public String getCity() {
		return json.optString("city");
	}

	public String getOperator() {
		return json.optString("operator");
	}

	public String getPhoneNumber() {
		return json.optString("phonenumber");
	}

	/**
	 * The plate's state last used in this zone, null if none.
	 */
	public String getState() {
		return json.has("state") ? json.optString("state") : null;
	}

	public List<ZoneLockout> getLockouts() {
		List<ZoneLockout> lockouts = new ArrayList<ZoneLockout>();
		JSONArray array = json.optJSONArray("lockouts");
		for (int i = 0; array != null && i < array.length(); i++)
			lockouts.add(new ZoneLockout(array.optJSONObject(i)));
		return lockouts;
	}

	public boolean isLockedOut() {
		return getLockouts().size() > 0;
	}

	/**
	 * The zone's description and information, null when the server sent none.
	 */
	public ZoneInfo getZone() {
		JSONObject info = json.optJSONObject("zoneinfo");
		return info == null ? null : new ZoneInfo(info);
	}

	public int getConvFeeWaiverMinutes() {
		return json.optInt("convfeewaiverminutes");
	}

	/**
	 * The convenience fee in cents.
	 */
	public int getConvenienceFee() {
		return json.optInt("conveniencefeeincents");
	}

	/**
	 * The zone-cash offers sold for this zone.
	 */
	public List<OfferPackage> getOffers() {
		List<OfferPackage> offers = new ArrayList<OfferPackage>();
		JSONArray array = json.optJSONArray("offers");
		for (int i = 0; array != null && i < array.length(); i++)
			offers.add(new OfferPackage(array.optJSONObject(i)));
		return offers;
	}

	/**
	 * The zone's own payment settings, null when the operator's apply.
	 */
	public AppConfig getConfig() {
		JSONObject config = json.optJSONObject("config");
		return config == null ? null : new AppConfig(config);
	}

	/**
	 * The spaces of the zone shown on the map, with their status.
	 */
	public JSONArray getSpaces() {
		JSONArray spaces = json.optJSONArray("spaces");
		return spaces == null ? new JSONArray() : spaces;
	}

	public String getSummary() {
		return json.toString();
	}

	/**
	 * A zone's description and information text.
	 */
	public static class ZoneInfo {
		private final JSONObject json;

		ZoneInfo(JSONObject json) {
			this.json = json;
		}

		public String getDescription() {
			return json.optString("description");
		}

		public String getInfo() {
			return json.optString("info");
		}
	}
}
