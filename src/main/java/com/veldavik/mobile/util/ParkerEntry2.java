package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * One parking of the parker's history as the server sends it: its id, zone, space or plate, times
 * ("yyyy-MM-dd HH:mm:ss"), amount paid, and what may still be done with it. The history list
 * expands the selected entry.
 */
public class ParkerEntry2 {

	private final JSONObject json;

	/**
	 * Whether the history list shows the entry expanded, with its actions.
	 */
	public boolean selected;

	public ParkerEntry2(JSONObject json) {
		this.json = json;
	}

	public String getParkerEntryId() {
		return json.optString("parkerentryid");
	}

	public String getZoneNumber() {
		return json.optString("zonenumber");
	}

	public String getZoneName() {
		return json.optString("zonename");
	}

	/**
	 * The space parked in, or else the plate.
	 */
	public String getLocation() {
		String space = json.optString("spacenumber");
		return space.length() > 0 ? space : json.optString("lpn");
	}

	public String getStartTime() {
		return json.optString("starttime");
	}

	public String getEndTime() {
		return json.optString("endtime");
	}

	public int getAmountInCents() {
		return json.optInt("amountincents");
	}

	public Permissions getPermissions() {
		JSONObject permissions = json.optJSONObject("permissions");
		return new Permissions(permissions == null ? new JSONObject() : permissions);
	}

	/**
	 * What the server lets the parker do with the parking.
	 */
	public static class Permissions {
		private final JSONObject json;

		Permissions(JSONObject json) {
			this.json = json;
		}

		/**
		 * Whether the parking may still be cancelled.
		 */
		public boolean canCancel() {
			return json.optBoolean("cancancel");
		}
	}
}
