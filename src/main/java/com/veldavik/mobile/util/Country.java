package com.veldavik.mobile.util;

import org.json.JSONObject;

/**
 * A country the server lists: its code (the region) and name.
 */
public class Country {

	private final String code;
	private String name;

	public Country(JSONObject json) {
		code = json.optString("code");
		name = json.optString("name");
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
}
