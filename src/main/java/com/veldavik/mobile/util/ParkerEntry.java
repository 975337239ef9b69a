package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * One of the parker's active parking sessions, as the server lists it.
 */
public class ParkerEntry {

	private final int parkerEntryId;

	public ParkerEntry(JSONObject json) {
		parkerEntryId = json.optInt("parkerentryid");
	}

	public int getParkerEntryId() {
		return parkerEntryId;
	}
}
