package com.veldavik.mobile.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A zone from the zone list or the zone verify call: a ParkerSession with the zone screen's names.
 */
public class ZoneObject extends ParkerSession {

	public ZoneObject(JSONObject json) {
		super(json);
	}

	/**
	 * The parker's running sessions in this zone.
	 */
	public ArrayList<JSONObject> getEntries() {
		ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
		JSONArray array = json.optJSONArray("entries");
		for (int i = 0; array != null && i < array.length(); i++)
			entries.add(array.optJSONObject(i));
		return entries;
	}
}
