/*
 * Encodes the parameters once and sends them in the query string for GET, or as a UTF-8 form body
 * for any other method. The body is then read from the input or error stream, parsed as JSON, and
 * given the HTTP status when it has no "status" of its own. An IO or JSON failure is logged and
 * returns an ApiResponse whose json is null, and the connection is disconnected in every case.
 */
package com.veldavik.mobile.net;

import com.veldavik.mobile.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an ApiRequest over HTTP and reads the answer. Blocks, so it runs off the UI thread.
 */
public class Invoker {

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	public ApiResponse invoke(ApiRequest request) {
		HttpURLConnection connection = null;
		try {
			String params = request.encodedParams();
			boolean isGet = "GET".equals(request.method);
			// A GET with no parameters keeps the bare URL, with no trailing "?".
			URL url = new URL(isGet && params.length() > 0 ? request.url + "?" + params : request.url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(request.method);
			if (!isGet) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(params.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// HttpURLConnection gives codes of 400 and above only on the error stream, because
			// getInputStream throws for them.
			String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			// A body that is not a JSON object becomes an empty one, so an HTML 502 page yields
			// {"status":502}.
			JSONObject json = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
			if (!json.has("status"))
				json.put("status", status);
			return new ApiResponse(json);
		} catch (IOException e) {
			Logger.log("Invoker", request.url + ": " + e);
			return new ApiResponse(null);
		} catch (JSONException e) {
			Logger.log("Invoker", request.url + ": " + e);
			return new ApiResponse(null);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		// getErrorStream returns null when the answer has no body.
		if (in == null)
			return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		in.close();
		// Bytes are decoded only once all reads are done, so a multibyte character split across
		// two 4096-byte reads stays whole.
		return out.toString("UTF-8");
	}
}
