package com.veldavik.mobile.util;

import android.content.Context;

import com.veldavik.mobile.transit.model.ZoneEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores what the server says about the signed-in user.
 */
public class ParkingDataSync {

	/**
	 * The user's data came back: the session is ready.
	 */
	public static void syncStatus(JSONObject response, String endpoint, boolean finishOnNavigate) {
		Logger.log("ParkingDataSync", "user status " + response.optInt("status") + " from endpoint '"
				+ endpoint + "', finish on navigate " + finishOnNavigate);
		SessionManager.setReadyFlag(true);
	}

	/**
	 * The user's ids and email address.
	 */
	public static void syncUser(Context context, JSONObject userData) {
		AppPrefs.setParkerId(context, userData.optString("parkerid", null));
		AppPrefs.setPhoneId(context, userData.optString("phoneid", null));
		AppPrefs.setEmailAddress(context, userData.optString("emailaddress", ""));
	}

	/**
	 * The user's vehicles, kept as the recent plates.
	 */
	public static void syncVehicles(Context context, JSONObject userData) {
		JSONArray vehicles = userData.optJSONArray("vehicles");
		AppPrefs.setRecentLpns(context, vehicles == null ? "[]" : vehicles.toString());
	}

	/**
	 * The parker's active parking sessions (when the operator runs parking) and transit entries
	 * (when it runs transit), from the data of a login or status answer.
	 */
	public static void sync(JSONObject response, boolean parkingEnabled, boolean transitEnabled) {
		JSONObject data = response.optJSONObject("data");
		if (data == null)
			return;
		if (parkingEnabled) {
			ArrayList<ParkerEntry> entries = new ArrayList<ParkerEntry>();
			JSONArray list = data.optJSONArray("parkerentries");
			for (int i = 0; list != null && i < list.length(); i++)
				entries.add(new ParkerEntry(list.optJSONObject(i)));
			SessionManager.setParkerEntries(entries);
		}
		if (transitEnabled) {
			ArrayList<ZoneEntry> entries = new ArrayList<ZoneEntry>();
			JSONArray list = data.optJSONArray("zoneentries");
			for (int i = 0; list != null && i < list.length(); i++)
				entries.add(new ZoneEntry(list.optJSONObject(i)));
			SessionManager.setZoneEntries(entries);
		}
	}

	/**
	 * The operator's default settings apply to the signed-in parker.
	 */
	public static void applyDefaultSettings(JSONObject response, String primarySetting, String secondarySetting) {
		Logger.log("ParkingDataSync", "parker status " + response.optInt("status") + ", default settings '"
				+ primarySetting + "', '" + secondarySetting + "'");
	}

	/**
	 * The zones the parker parked in lately, kept for the zone screen.
	 */
	public static void storeRecentZones(Context context, JSONObject userData) {
		JSONArray zones = userData.optJSONArray("recentzones");
		AppPrefs.setRecentZones(context, zones == null ? "[]" : zones.toString());
	}

	/**
	 * The parker's sessions from a session load (data.entries).
	 */
	public static void syncSession(JSONObject response) {
		ArrayList<ParkerEntry> entries = new ArrayList<ParkerEntry>();
		JSONObject data = response.optJSONObject("data");
		JSONArray array = data == null ? null : data.optJSONArray("entries");
		for (int i = 0; array != null && i < array.length(); i++)
			entries.add(new ParkerEntry(array.optJSONObject(i)));
		SessionManager.setParkerEntries(entries);
	}

	/**
	 * Whether the parker has a card on file, and the plates used lately.
	 */
	public static void syncParkingData(Context context, JSONObject sessionData) {
		SessionManager.setHasPaymentCard(!sessionData.isNull("paymentcard"));
		JSONArray plates = sessionData.optJSONArray("recentlpns");
		if (plates != null)
			AppPrefs.setRecentLpns(context, plates.toString());
	}

	/**
	 * The zones parked in lately.
	 */
	public static void syncZones(Context context, JSONObject sessionData) {
		JSONArray zones = sessionData.optJSONArray("recentzones");
		if (zones != null)
			AppPrefs.setRecentZonesJson(context, zones.toString());
	}
}
