package com.veldavik.mobile.net;

import org.json.JSONObject;

/**
 * A server answer: its JSON body, which carries the status in "status" (the HTTP status when the
 * body has none). Null when no answer could be read.
 */
public class ApiResponse {

	public JSONObject json;

	public ApiResponse(JSONObject json) {
		this.json = json;
	}
}
