package com.veldavik.mobile.i18n;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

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
	 * The other name the screens use for {@link #get(int)}.
	 */
	public static String getString(int resId) {
		return get(resId);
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

	/**
	 * The other name the screens use for {@link #get(int, Object...)}.
	 */
	public static String format(int resId, Object... args) {
		return get(resId, args);
	}

	/**
	 * Whether the server's texts switch on the newer features (the session screen then counts down
	 * a session's own end rather than its zone's limit).
	 */
	public static boolean areFeaturesSet() {
		return strings != null && strings.optBoolean("features_set", false);
	}

	/**
	 * Days after the first sign-in before the parker is asked to rate the app.
	 */
	public static int appRatingDaysTillRatingShown() {
		return strings == null ? 7 : strings.optInt("apprating_days", 7);
	}

	/**
	 * The sign-in count at which the parker is asked to rate the app.
	 */
	public static int appRatingNumberOfLaunches() {
		return strings == null ? 5 : strings.optInt("apprating_launches", 5);
	}

	/**
	 * Opens the app's page in the store.
	 */
	public static void rateApp(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + activity.getPackageName())));
	}
}
