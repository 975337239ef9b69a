package com.veldavik.mobile.util;

import android.provider.Settings;
import com.veldavik.mobile.AppConstants;
import java.util.Date;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.veldavik.mobile.R;

/**
 * The older app's stored settings and state, in one preferences file.
 */
public class AppPrefs {

	private static final String PREFS_NAME = "ppprefs";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(Context context, String key, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}

	private static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	private static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	private static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * The server's base URL, ending in "/"; the string resource older_app_base_url unless set.
	 */
	public static String getBaseUrl(Context context) {
		return getString(context, "baseurl", context.getString(R.string.older_app_base_url));
	}

	/**
	 * Runs and tests point the app at the backend stand-in with this.
	 */
	public static void setBaseUrl(Context context, String url) {
		putString(context, "baseurl", url);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static void setAppLaunchCount(Context context, int count) {
		prefs(context).edit().putInt("applaunchcount", count).apply();
	}

	// Server strings, saved by the splash screen and read by Strings.

	public static String getStringsVersion(Context context) {
		return getString(context, "stringsversion", null);
	}

	public static void setStringsVersion(Context context, String version) {
		putString(context, "stringsversion", version);
	}

	public static String getStringsData(Context context) {
		return getString(context, "stringsdata", null);
	}

	public static void setStringsData(Context context, String data) {
		putString(context, "stringsdata", data);
	}

	// Session.

	/**
	 * The session data the server gave at login (ppsessiondata); null when there is no session.
	 */
	public static String getSessionToken(Context context) {
		return getString(context, "ppsessiondata", null);
	}

	public static void setSessionToken(Context context, String token) {
		putString(context, "ppsessiondata", token);
	}

	public static void clearSession(Context context) {
		prefs(context).edit().remove("ppsessiondata").apply();
	}

	public static void setAutoLogin(Context context, boolean autoLogin) {
		putBoolean(context, "autologin", autoLogin);
	}

	public static boolean isAutoLoginDisabled(Context context) {
		return !getBoolean(context, "autologin", false);
	}

	public static String getFacebookId(Context context) {
		return getString(context, "facebookid", "");
	}

	/**
	 * The Facebook user the validation screen linked to the account.
	 */
	public static void setFacebookId(Context context, String facebookId) {
		putString(context, "facebookid", facebookId);
	}

	/**
	 * Whether the parker just validated a session on the validation screen.
	 */
	public static void setFromValidation(Context context, boolean fromValidation) {
		putBoolean(context, "fromvalidation", fromValidation);
	}

	/**
	 * A returning user is one whose parker id is stored.
	 */
	public static boolean isReturningUser(Context context) {
		return getString(context, "parkerid", null) != null;
	}

	/**
	 * Whether the user has logged in during this run of the app (LoginActivity sets it).
	 */
	public static boolean isLoggedIn(Context context) {
		return SessionManager.isLoggedIn();
	}

	public static void setParkerId(Context context, String parkerId) {
		putString(context, "parkerid", parkerId);
	}

	public static void setPhoneId(Context context, String phoneId) {
		putString(context, "phoneid", phoneId);
	}

	public static void setEmailAddress(Context context, String emailAddress) {
		putString(context, "emailaddress", emailAddress);
	}

	public static void setHasEmailAddress(Context context, boolean hasEmailAddress) {
		putBoolean(context, "hasemailaddress", hasEmailAddress);
	}

	public static void setSendReminder(Context context, boolean sendReminder) {
		putBoolean(context, "sendreminder", sendReminder);
	}

	/**
	 * Whether the parker wants the reminder before a parking ends.
	 */
	public static boolean getSendReminder(Context context) {
		return getBoolean(context, "sendreminder", false);
	}

	public static void setHelpNumber(Context context, String helpNumber) {
		putString(context, "helpnumber", helpNumber);
	}

	public static void setRecentLpns(Context context, String lpnsJson) {
		putString(context, "recentlpns", lpnsJson);
	}

	// Region and operator.

	/**
	 * The region, which is the operator id the server's operator settings are asked for.
	 */
	public static String getRegion(Context context) {
		return getString(context, "region", null);
	}

	public static void setRegion(Context context, String region) {
		putString(context, "region", region);
	}

	public static String getSavedCountryCode(Context context) {
		return getString(context, "countrycode", null);
	}

	/**
	 * The operator settings JSON from the server; "" when the last load failed.
	 */
	public static String getOperatorSettingsJson(Context context) {
		return getString(context, "operatorsettings", "");
	}

	public static void setOperatorSettingsJson(Context context, String json) {
		putString(context, "operatorsettings", json);
	}

	// Language, "" when the device's is used.

	public static String getLanguageCode(Context context) {
		return getString(context, "languagecode", "");
	}

	public static String getLanguageTag(Context context) {
		return getString(context, "languagetag", "");
	}

	public static void setLanguageTag(Context context, String tag) {
		putString(context, "languagetag", tag);
	}

	// Terms and privacy.

	public static boolean hasAcceptedTerms(Context context) {
		return getBoolean(context, "termsaccepted", false);
	}

	public static void setTermsAccepted(Context context, boolean accepted) {
		putBoolean(context, "termsaccepted", accepted);
	}

	public static boolean hasAcceptedPrivacy(Context context) {
		return getBoolean(context, "privacyaccepted", false);
	}

	public static void setPrivacyAccepted(Context context, boolean accepted) {
		putBoolean(context, "privacyaccepted", accepted);
	}

	public static void setAccessInApp(Context context, boolean accessInApp) {
		putBoolean(context, "accessinapp", accessInApp);
	}

	// Location.

	public static boolean isGpsPromptShown(Context context) {
		return getBoolean(context, "gpspromptshown", false);
	}

	public static void setGpsPromptShown(Context context, boolean shown) {
		putBoolean(context, "gpspromptshown", shown);
	}

	public static String getLatitude(Context context) {
		return getString(context, "latitude", null);
	}

	public static void setLatitude(Context context, String latitude) {
		putString(context, "latitude", latitude);
	}

	public static void setLongitude(Context context, String longitude) {
		putString(context, "longitude", longitude);
	}

	// Font files in the assets.

	public static String getBodyFontFile(Context context) {
		return getString(context, "bodyfont", null);
	}

	public static void setBodyFontFile(Context context, String file) {
		putString(context, "bodyfont", file);
	}

	public static void setHeadingFontFile(Context context, String file) {
		putString(context, "headingfont", file);
	}

	public static void setTitleFontFile(Context context, String file) {
		putString(context, "titlefont", file);
	}

	public static void setSubtitleFontFile(Context context, String file) {
		putString(context, "subtitlefont", file);
	}

	public static void setCaptionFontFile(Context context, String file) {
		putString(context, "captionfont", file);
	}

	public static void setAccentFontFile(Context context, String file) {
		putString(context, "accentfont", file);
	}

	public static void setButtonFontFile(Context context, String file) {
		putString(context, "buttonfont", file);
	}

	// Sign-up and login.

	/**
	 * The verified-parker token the server gave when a verification code was accepted; it is the
	 * credential for the PIN and status calls. Null before any verification.
	 */
	public static String getCredentials(Context context) {
		return getString(context, "ppverifiedparker", null);
	}

	public static void setVerifiedParker(Context context, String verifiedParker) {
		putString(context, "ppverifiedparker", verifiedParker);
	}

	/**
	 * Whether the contact being signed up with is verified.
	 */
	public static void setVerified(Context context, boolean verified) {
		putBoolean(context, "verified", verified);
	}

	public static void setFirstLoadComplete(Context context, boolean complete) {
		putBoolean(context, "firstloadcomplete", complete);
	}

	public static void setVerificationContact(Context context, String contact) {
		putString(context, "verificationcontact", contact);
	}

	/**
	 * Forgets the phone the device was signed up with: its ids and its verification.
	 */
	public static void resetPhoneState(Context context) {
		prefs(context).edit().remove("phoneid").remove("parkerid").remove("verified").apply();
	}

	public static String getPhoneId(Context context) {
		return getString(context, "phoneid", null);
	}

	public static void setEmailConfirmed(Context context, boolean confirmed) {
		putBoolean(context, "emailconfirmed", confirmed);
	}

	public static String getPin(Context context) {
		return getString(context, "pin", "");
	}

	/**
	 * The PIN kept for automatic login; "" when it is not kept.
	 */
	public static void setPin(Context context, String pin) {
		putString(context, "pin", pin);
	}

	public static void setPinCreated(Context context, boolean created) {
		putBoolean(context, "pincreated", created);
	}

	public static void setPinStatus(Context context, String status) {
		putString(context, "pinstatus", status);
	}

	/**
	 * Failed logins in a row, as a number.
	 */
	public static String getLoginAttempts(Context context) {
		return getString(context, "loginattempts", "0");
	}

	public static void setLoginAttempts(Context context, String attempts) {
		putString(context, "loginattempts", attempts);
	}

	/**
	 * The access token of the Facebook login; "" when the user has not logged in with Facebook.
	 */
	public static String getFacebookSession(Context context) {
		return getString(context, "facebooksession", "");
	}

	public static void setFacebookSession(Context context, String accessToken) {
		putString(context, "facebooksession", accessToken);
	}

	public static void savePaypalApproved(Context context, boolean approved) {
		putBoolean(context, "paypalapproved", approved);
	}

	public static void setRecentZones(Context context, String zonesJson) {
		putString(context, "recentzones", zonesJson);
	}

	// Parking.

	public static String getLongitude(Context context) {
		return getString(context, "longitude", null);
	}

	public static void setLocationRequested(Context context, boolean requested) {
		putBoolean(context, "locationrequested", requested);
	}

	/**
	 * The zones the parker parked in lately, a JSON array of zone_id, zonenumber and zonename.
	 */
	public static String getRecentZonesJson(Context context) {
		return getString(context, "recentzones", "[]");
	}

	public static void setRecentZonesJson(Context context, String zonesJson) {
		putString(context, "recentzones", zonesJson);
	}

	/**
	 * The plates the parker used lately, a JSON array of lpn and state.
	 */
	public static String getRecentLpns(Context context) {
		return getString(context, "recentlpns", "[]");
	}

	public static int getZoneSetting(Context context) {
		return prefs(context).getInt("zonesetting", 0);
	}

	/**
	 * The zone of the session being validated.
	 */
	public static void setZoneLat(Context context, String latitude) {
		putString(context, "zonelat", latitude);
	}

	public static void setZoneLng(Context context, String longitude) {
		putString(context, "zonelng", longitude);
	}

	public static String getZoneLat(Context context) {
		return getString(context, "zonelat", null);
	}

	public static String getZoneLng(Context context) {
		return getString(context, "zonelng", null);
	}

	public static boolean isOverlayDismissed(Context context) {
		return getBoolean(context, "overlaydismissed", false);
	}

	public static void setOverlayDismissed(Context context, boolean dismissed) {
		putBoolean(context, "overlaydismissed", dismissed);
	}

	public static boolean getRateAppShown(Context context) {
		return getBoolean(context, "rateappshown", false);
	}

	public static void setRateAppShown(Context context, boolean shown) {
		putBoolean(context, "rateappshown", shown);
	}

	public static boolean isPaypalApproved(Context context) {
		return getBoolean(context, "paypalapproved", false);
	}

	/**
	 * Stores the settings with the parker's card on file (AppConfig's card setters).
	 */
	public static void saveAppConfig(Context context, com.veldavik.mobile.util.AppConfig config) {
		setOperatorSettingsJson(context, config.toString());
	}

	/**
	 * The signed-in parker's id.
	 */
	public static String getUserId(Context context) {
		return getString(context, "parkerid", null);
	}

	/**
	 * The operator the payment calls are made for, and its type.
	 */
	public static String getApiId(Context context) {
		return getString(context, "apiid", getRegion(context));
	}

	public static int getApiType(Context context) {
		return prefs(context).getInt("apitype", 0);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// The same file read as an object.

	private SharedPreferences preferences;

	public AppPrefs(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public long getNumberOfLogins() {
		return preferences.getLong("numberoflogins", 0);
	}

	/**
	 * When the parker first signed in on this device; now if never stored.
	 */
	public Date getFirstSigninDate() {
		return new Date(preferences.getLong("firstsignindate", System.currentTimeMillis()));
	}

	// Profile.

	public static boolean hasEmailAddress(Context context) {
		return getBoolean(context, "hasemailaddress", false);
	}

	/**
	 * Whether a screen opened the profile to have it completed and waits for the save.
	 */
	public static boolean isProfileUpdatePending(Context context) {
		return getBoolean(context, "profileupdatepending", false);
	}

	public static void setProfileUpdatePending(Context context, boolean pending) {
		putBoolean(context, "profileupdatepending", pending);
	}

	// Reminders.

	/**
	 * Whether the expiry reminder plays its sound.
	 */
	public static boolean isReminderSoundEnabled(Context context) {
		return getBoolean(context, "remindersound", true);
	}

	public static void setReminderSoundEnabled(Context context, boolean enabled) {
		putBoolean(context, "remindersound", enabled);
	}

	/**
	 * The server the app talks to: 1 production, 2 staging, 3 development.
	 */
	public static int getEnvironment(Context context) {
		return prefs(context).getInt("environment", 1);
	}

	/**
	 * The parker's user name: the phone number or email address they signed up with.
	 */
	public static String getUserName(Context context) {
		return getString(context, "verificationcontact", null);
	}
}
