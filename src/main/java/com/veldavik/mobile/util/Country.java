package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * A country the server lists: its code (the region) and name; in the phone prefix list, its ISO
 * code, name and phone prefix.
 */
public class Country {

	private final String code;
	private String name;
	private final String phonePrefix;

	public Country(JSONObject json) {
		code = json.has("code") ? json.optString("code") : json.optString("iso_code");
		name = json.optString("name");
		phonePrefix = json.optString("phoneprefix");
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The international dialling prefix, such as "+1".
	 */
	public String getPhonePrefix() {
		return phonePrefix;
	}
}
