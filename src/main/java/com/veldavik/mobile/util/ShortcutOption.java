package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * A rate shortcut: type 1 parks for a duration (seconds, as text), type 2 opens the custom
 * duration picker with its limits, any other type parks until an end time ("yyyy-MM-dd HH:mm:ss").
 * Each carries the server's time and its price.
 */
public class ShortcutOption {

	private final JSONObject json;

	public ShortcutOption(JSONObject json) {
		this.json = json;
	}

	public int getType() {
		return json.optInt("type");
	}

	public String getLabel() {
		return json.optString("label");
	}

	public String getDuration() {
		return json.optString("duration");
	}

	public String getEndTime() {
		return json.optString("endtime");
	}

	public String getServerTime() {
		return json.optString("servertime");
	}

	public int getAmountInCents() {
		return json.optInt("amountincents");
	}

	public int getIncrementMinutes() {
		return json.optInt("incrementminutes");
	}

	public int getMaxSeconds() {
		return json.optInt("maxseconds");
	}

	public int getMinSeconds() {
		return json.optInt("minseconds");
	}

	/**
	 * Whether parking this long waives the convenience fee.
	 */
	public boolean isConvFeeWaived() {
		return json.optBoolean("convfeewaived");
	}
}
