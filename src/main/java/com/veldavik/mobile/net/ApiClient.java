package com.veldavik.mobile.net;

import android.content.Context;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.SessionManager;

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

	// Sign-up and login.

	private static String token;
	private static String credentials;

	/**
	 * The session (ppsessiondata) the next calls are made in.
	 */
	public static void setToken(String sessionToken) {
		token = sessionToken;
	}

	/**
	 * The verified-parker credential (AppPrefs.getCredentials) the next calls are made with.
	 */
	public static void setCredentials(String verifiedParker) {
		credentials = verifiedParker;
	}

	/**
	 * Asks the server to send a verification code to the phone, by text or by call.
	 */
	public static ApiResponse sendVerificationCode(String phonePrefix, String phoneNumber, ContactMethod method) {
		return new Invoker().invoke(new ApiRequest("POST", getBaseUrl() + "sendcode")
				.add("phoneprefix", phonePrefix)
				.add("phonenumber", phoneNumber)
				.add("method", method == ContactMethod.CALL ? "call" : "sms"));
	}

	/**
	 * Asks the server to email a verification code to the address.
	 */
	public static ApiResponse sendVerificationEmail(String emailAddress) {
		return new Invoker().invoke(new ApiRequest("POST", getBaseUrl() + "sendemailcode")
				.add("emailaddress", emailAddress));
	}

	/**
	 * Whether the phone number has an account, and whether it has a PIN.
	 */
	public static ApiResponse lookupPhone(String phoneNumber) {
		return new Invoker().invoke(new ApiRequest("GET", getBaseUrl() + "lookupphone")
				.add("phonenumber", phoneNumber));
	}

	/**
	 * Checks the code sent to the phone or email address being verified (SessionManager).
	 */
	public static ApiResponse verifyCode(String code) {
		boolean email = SessionManager.getContactMethod() == ContactMethod.EMAIL;
		return new Invoker().invoke(new ApiRequest("POST", getBaseUrl() + "verifycode")
				.add("code", code)
				.add(email ? "emailaddress" : "phonenumber",
						email ? SessionManager.getEmailAddress() : SessionManager.getPhoneNumber()));
	}

	/**
	 * Opens the account of the verified contact with its PIN.
	 */
	public static ApiResponse createPin(String pin) {
		return new Invoker().invoke(new ApiRequest("POST", getBaseUrl() + "createpin")
				.add("ppverifiedparker", AppPrefs.getCredentials(MobileApp.getAppContext()))
				.add("pin", pin));
	}

	/**
	 * Gives the account of the phone id a new PIN.
	 */
	public static ApiResponse updatePin(String phoneId, String pin) {
		return new Invoker().invoke(new ApiRequest("POST", getBaseUrl() + "updatepin")
				.add("ppverifiedparker", AppPrefs.getCredentials(MobileApp.getAppContext()))
				.add("phoneid", phoneId)
				.add("pin", pin));
	}

	/**
	 * Logs in with the PIN; termsAccepted says the user accepted the terms the server last sent.
	 */
	public static ApiResponse login(String phoneId, String pin, boolean termsAccepted) {
		return new Invoker().invoke(new ApiRequest("POST", getBaseUrl() + "login")
				.add("phoneid", phoneId)
				.add("pin", pin)
				.add("termsaccepted", termsAccepted ? "1" : null));
	}

	/**
	 * Tells the server the PIN of the phone id has to be reset.
	 */
	public static ApiResponse resetPin(String phoneId) {
		return new Invoker().invoke(new ApiRequest("POST", getBaseUrl() + "resetpin")
				.add("phoneid", phoneId));
	}

	/**
	 * The parker's account and settings, in the session (setToken) or by the verified-parker
	 * credential (setCredentials).
	 */
	public static ApiResponse getParkerStatus() {
		return new Invoker().invoke(new ApiRequest("GET", getBaseUrl() + "parkerstatus")
				.add("ppsessiondata", token)
				.add("ppverifiedparker", credentials));
	}

	/**
	 * Logs in with a Facebook login, or links it to the account of the session when one is given.
	 */
	public static ApiResponse facebookLogin(String accessToken, String facebookId, String emailAddress,
			String sessionToken) {
		return new Invoker().invoke(new ApiRequest("POST", getBaseUrl() + "facebooklogin")
				.add("accesstoken", accessToken)
				.add("facebookid", facebookId)
				.add("emailaddress", emailAddress)
				.add("ppsessiondata", sessionToken));
	}
}
