package com.veldavik.mobile.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A zone cash offer the operator sells: its id, texts and the amounts (in cents) it can be bought
 * and recharged in.
 */
public class OfferPackage {

	private final JSONObject json;

	public OfferPackage(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("offerid");
	}

	public String getName() {
		return json.optString("offername");
	}

	public String getDescription() {
		return json.optString("description");
	}

	public String getDetail() {
		return json.optString("detail");
	}

	/**
	 * What one package costs and the zone cash it gives, in cents as text.
	 */
	public String getPrice() {
		return json.optString("price", "0");
	}

	public String getValue() {
		return json.optString("value", "0");
	}

	public List<ZoneAmount> getAmounts() {
		List<ZoneAmount> amounts = new ArrayList<ZoneAmount>();
		JSONArray list = json.optJSONArray("amounts");
		for (int i = 0; list != null && i < list.length(); i++)
			amounts.add(new ZoneAmount(list.optInt(i)));
		return amounts;
	}
}
