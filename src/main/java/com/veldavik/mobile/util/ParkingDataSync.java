package com.veldavik.mobile.util;

import android.content.Context;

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
