package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * One of the parker's parking sessions as the server sends it (session list): its id, zone,
 * space, times ("yyyy-MM-dd HH:mm:ss") and the zone's limits.
 */
public class ParkerEntry {

	private final JSONObject json;

	public ParkerEntry(JSONObject json) {
		this.json = json;
	}

	public int getId() {
		return json.optInt("parkerentryid");
	}

	/**
	 * The zone's number and name, shown where the entry is named.
	 */
	public String getLabel() {
		return getLocationId() + " (" + getZone() + ")";
	}

	/**
	 * The zone's name.
	 */
	public String getZone() {
		return json.optString("zonename");
	}

	public String getZoneId() {
		return json.optString("zoneid");
	}

	/**
	 * The zone's number.
	 */
	public String getLocationId() {
		return json.optString("zonenumber");
	}

	public String getSpaceId() {
		return json.optString("spacenumber");
	}

	/**
	 * The space parked in, null when parked by plate.
	 */
	public Space getSpace() {
		return json.optString("spacenumber").length() == 0 ? null : new Space(json.optString("spacenumber"));
	}

	public String getStartTime() {
		return json.optString("starttime");
	}

	public String getEndTime() {
		return json.optString("endtime");
	}

	public void setEndTime(String endTime) {
		try {
			json.put("endtime", endTime);
		} catch (Exception e) {
			Logger.log("ParkerEntry", String.valueOf(e));
		}
	}

	/**
	 * When the server wrote the entry.
	 */
	public String getTimestamp() {
		return json.optString("timestamp");
	}

	/**
	 * The zone's longest parking in seconds, "0" for no limit.
	 */
	public String getMaxTime() {
		return json.optString("maxtimeinsecs", "0");
	}

	public ParkingLimit getParkingLimit() {
		JSONObject limit = json.optJSONObject("parkinglimit");
		return limit == null ? null : new ParkingLimit(limit);
	}

	public OverlayInfo getOverlayInfo() {
		JSONObject overlay = json.optJSONObject("overlayinfo");
		return overlay == null ? null : new OverlayInfo(overlay);
	}

	public String getZoneLat() {
		return json.has("zonelat") ? json.optString("zonelat") : null;
	}

	public String getZoneLng() {
		return json.has("zonelng") ? json.optString("zonelng") : null;
	}

	public static class Space {
		private final String id;

		Space(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * Whether the session screen's help overlay offers validation.
	 */
	public static class OverlayInfo {
		private final JSONObject json;

		OverlayInfo(JSONObject json) {
			this.json = json;
		}

		public boolean isEnabled() {
			return json.optBoolean("enabled");
		}
	}

	/**
	 * Seconds since the parking started.
	 */
	public int getElapsed() {
		return (int) ((System.currentTimeMillis() - DialogUtils.parseDate(getStartTime()).getTime()) / 1000);
	}

	/**
	 * Seconds paid for, from start to end.
	 */
	public int getTotal() {
		return (int) ((DialogUtils.parseDate(getEndTime()).getTime() - DialogUtils.parseDate(getStartTime()).getTime()) / 1000);
	}
}
