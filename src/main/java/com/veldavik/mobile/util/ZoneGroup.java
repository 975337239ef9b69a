/*
 * Wraps one JSON object from the zone list; its children are rebuilt as new ZoneObjects on every
 * call rather than cached.
 */
package com.veldavik.mobile.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parent zone of the zone list with its child zones.
 */
public class ZoneGroup {

	private final JSONObject json;

	public ZoneGroup(JSONObject json) {
		this.json = json;
	}

	public String getName() {
		return json.optString("zonename");
	}

	/**
	 * Empty when "children" is absent or not an array.
	 */
	public List<ZoneObject> getZones() {
		List<ZoneObject> zones = new ArrayList<ZoneObject>();
		JSONArray children = json.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++)
			zones.add(new ZoneObject(children.optJSONObject(i)));
		return zones;
	}

	/**
	 * Lets list widgets display the group by its name, "" when zonename is missing.
	 */
	@Override
	public String toString() {
		return getName();
	}
}
