package com.veldavik.mobile.net;

import android.content.Context;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.util.AppPrefs;

/**
 * The older app's calls to the server. Each blocks, so callers run it on a worker thread. The base
 * URL is a setting (AppPrefs.getBaseUrl).
 */
public class ApiClient {

	public static final String WS_GETSTRINGS = "getstrings";
	public static final String WS_GETCOUNTRIES = "getcountries";
	public static final String WS_GETOPERATORSETTINGS = "getoperatorsettings";
	public static final String WS_GETUSER_INFO = "getuserinfo";

	public static String getBaseUrl() {
		return AppPrefs.getBaseUrl(MobileApp.getAppContext());
	}

	/**
	 * The server's strings; the server answers 204 when the stored strings version is current.
	 */
	public static ApiResponse getStrings(int appLaunchCount, String appVersion) {
		Context context = MobileApp.getAppContext();
		return new Invoker().invoke(new ApiRequest("GET", getBaseUrl() + WS_GETSTRINGS)
				.add("stringsversion", AppPrefs.getStringsVersion(context))
				.add("appversion", appVersion)
				.add("launchcount", String.valueOf(appLaunchCount)));
	}

	public static ApiResponse getCountries(String service) {
		return new Invoker().invoke(new ApiRequest("GET", getBaseUrl() + service));
	}

	/**
	 * The settings of the operator of the stored region.
	 */
	public static ApiResponse getOperatorSettings(String service) {
		return new Invoker().invoke(new ApiRequest("GET", getBaseUrl() + service)
				.add("region", AppPrefs.getRegion(MobileApp.getAppContext())));
	}

	public static ApiResponse getUserInfo(String service, String sessionToken) {
		return new Invoker().invoke(new ApiRequest("GET", getBaseUrl() + service)
				.add("ppsessiondata", sessionToken));
	}
}
