package com.veldavik.mobile.i18n;

import android.content.Context;

import com.veldavik.mobile.util.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's texts from the server, which the splash screen saves (AppPrefs.getStringsData), keyed
 * by the name of the string resource they replace. A text the server did not send is the resource's.
 */
public class Strings {

	private static Context context;
	private static JSONObject strings;

	/**
	 * Reads the saved server strings of this app.
	 */
	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
		reload();
	}

	/**
	 * Reads the saved server strings again.
	 */
	public static void reload() {
		String data = AppPrefs.getStringsData(context);
		try {
			strings = data == null ? new JSONObject() : new JSONObject(data);
		} catch (JSONException e) {
			strings = new JSONObject();
		}
	}

	public static String get(int resId) {
		return get(context.getResources().getResourceEntryName(resId));
	}

	/**
	 * The text for a string resource name.
	 */
	public static String get(String name) {
		if (strings != null && strings.has(name))
			return strings.optString(name);
		int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return resId == 0 ? name : context.getString(resId);
	}

	/**
	 * The text for a string resource, with the arguments put in its format specifiers.
	 */
	public static String get(int resId, Object... args) {
		return String.format(get(resId), args);
	}
}
