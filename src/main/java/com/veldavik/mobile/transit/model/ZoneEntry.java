package com.veldavik.mobile.transit.model;

import org.json.JSONObject;

/**
 * One of the rider's active transit entries, as the server lists it.
 */
public class ZoneEntry {

	private final int parkerEntryId;

	public ZoneEntry(JSONObject json) {
		parkerEntryId = json.optInt("parkerentryid");
	}

	public int getParkerEntryId() {
		return parkerEntryId;
	}
}
