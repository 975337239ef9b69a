package com.veldavik.mobile.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to the server: its method, URL and parameters (sent in the query for GET, as a form
 * otherwise). Parameters with a null value are left out.
 */
public class ApiRequest {

	final String method;
	final String url;
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public ApiRequest(String method, String url) {
		this.method = method;
		this.url = url;
	}

	public ApiRequest add(String name, String value) {
		if (value != null)
			params.put(name, value);
		return this;
	}

	String encodedParams() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
