package com.veldavik.mobile.util;

import android.content.Context;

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
}
