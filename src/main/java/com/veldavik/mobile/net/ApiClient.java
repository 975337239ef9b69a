package com.veldavik.mobile.net;

import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ParkerSession;
import java.util.Date;

import android.content.Context;

import com.facebook.Session;
import com.facebook.model.GraphUser;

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
		return facebookData(WS_GETSENDFACEBOOKDATA, accessToken, facebookId, emailAddress, sessionToken);
	}

	public static final String WS_GETSENDFACEBOOKDATA = "facebooklogin";

	/**
	 * The Facebook user of this device's Facebook login, sent to link it to the account of the session.
	 */
	public static ApiResponse sendFacebookData(String service, GraphUser user, String sessionToken) {
		return facebookData(service, Session.getActiveSession().getAccessToken(), user.getId(),
				(String) user.getProperty("email"), sessionToken);
	}

	private static ApiResponse facebookData(String service, String accessToken, String facebookId,
			String emailAddress, String sessionToken) {
		return new Invoker().invoke(new ApiRequest("POST", getBaseUrl() + service)
				.add("accesstoken", accessToken)
				.add("facebookid", facebookId)
				.add("emailaddress", emailAddress)
				.add("ppsessiondata", sessionToken));
	}

	// Parking. Calls for the signed-in parker carry the session token (ppsessiondata).

	/**
	 * For calls that need no sign-in.
	 */
	public static final String InvalidTokenId = null;

	/**
	 * The stored session token, or the one kept for this process once the store is cleared.
	 */
	private static String token() {
		String stored = AppPrefs.getSessionToken(MobileApp.getAppContext());
		if (stored != null)
			token = stored;
		return token;
	}

	/**
	 * The session token a screen read from the store, or the one kept for this process once the
	 * store is cleared (a parking started, SessionActivity).
	 */
	private static String token(String stored) {
		return stored != null ? stored : token();
	}

	private static ApiRequest request(String method, String service) {
		return new ApiRequest(method, getBaseUrl() + service).add("ppsessiondata", token());
	}

	private static ApiResponse invoke(ApiRequest request) {
		return new Invoker().invoke(request);
	}

	/**
	 * The zone with the number the parker typed, with its lockouts.
	 */
	public static ApiResponse verifyZone(String zoneNumber) {
		return invoke(request("GET", "verifyzone").add("zonenumber", zoneNumber));
	}

	/**
	 * The operator's zones, grouped under their parent zones.
	 */
	public static ApiResponse getZones() {
		return invoke(request("GET", "getzones").add("region", AppPrefs.getRegion(MobileApp.getAppContext())));
	}

	public static ApiResponse getNearestZone(double latitude, double longitude) {
		return invoke(request("GET", "getnearestzone").add("latitude", String.valueOf(latitude))
				.add("longitude", String.valueOf(longitude)));
	}

	/**
	 * The zones (with their spaces) around a place.
	 */
	public static ApiResponse getZonesForLocation(String latitude, String longitude) {
		return invoke(request("GET", "getzonesforlocation").add("latitude", latitude).add("longitude", longitude));
	}

	// Validation.

	public static final String WS_GETVALIDATEPARKERENTRY = "validateparkerentry";

	/**
	 * Validates a running parking with a validation partner's code: the partner pays part of it. It
	 * is made in the given session, or in the one kept for this process when the store is cleared.
	 */
	public static ApiResponse validateParkerEntry(String service, String sessionToken, String parkerEntryId,
			String validationCode) {
		return invoke(request("POST", service).add("ppsessiondata", sessionToken)
				.add("parkerentryid", parkerEntryId).add("validationcode", validationCode));
	}

	/**
	 * The businesses by the zones around a place: the validation partners, or those that don't
	 * validate yet.
	 */
	public static ApiResponse getNearbyBusinesses(String latitude, String longitude, boolean partners) {
		return invoke(request("GET", "getnearbybusinesses").add("latitude", latitude).add("longitude", longitude)
				.add("partners", String.valueOf(partners)));
	}

	/**
	 * Whether a merchant's validation code can pay for a parking.
	 */
	public static ApiResponse checkValidationCode(String validationCode) {
		return invoke(request("GET", "checkvalidationcode").add("validationcode", validationCode));
	}

	/**
	 * The space number of the selected zone verified as a zone of its own.
	 */
	public static ApiResponse verifySpaceZone(String zoneId, String spaceNumber) {
		return invoke(request("GET", "verifyspacezone").add("zoneid", zoneId).add("spacenumber", spaceNumber));
	}

	/**
	 * Whether the space of the zone is valid, and whether the parker already parks in it.
	 */
	public static ApiResponse checkSpace(String zoneId, String spaceNumber) {
		return invoke(request("GET", "checkspace").add("zoneid", zoneId).add("spacenumber", spaceNumber));
	}

	/**
	 * Whether the parker already parks the plate in the zone.
	 */
	public static ApiResponse checkLpn(String zoneId, String lpn, String state) {
		return invoke(request("GET", "checklpn").add("zoneid", zoneId).add("lpn", lpn).add("state", state));
	}

	public static ApiResponse getStates(String country) {
		return invoke(request("GET", "getstates").add("country", country));
	}

	/**
	 * The rate shortcuts for parking in the zone.
	 */
	public static ApiResponse getRateShortcuts(String zoneId) {
		return invoke(request("GET", "getrateshortcuts").add("zoneid", zoneId));
	}

	/**
	 * The rate shortcuts for extending a session.
	 */
	public static ApiResponse getExtendShortcuts(int parkerEntryId) {
		return invoke(request("GET", "getextendshortcuts").add("parkerentryid", String.valueOf(parkerEntryId)));
	}

	/**
	 * The price of extending a session by seconds, or until an end time when seconds is 0.
	 */
	public static ApiResponse quoteExtension(int parkerEntryId, int seconds, Date endTime) {
		return invoke(request("GET", "quoteextension").add("parkerentryid", String.valueOf(parkerEntryId))
				.add("duration", seconds > 0 ? String.valueOf(seconds) : null)
				.add("endtime", endTime == null ? null : DialogUtils.convertToDate(endTime)));
	}

	/**
	 * Starts the parking set up in SessionManager: zone, space or plate, duration or end time and
	 * payment. Answered 200, it is no longer waiting to be started.
	 */
	public static ApiResponse startParkingSession() {
		ParkerSession zone = SessionManager.getSelectedZone();
		ApiResponse response = invoke(request("POST", "startparking")
				.add("zoneid", zone == null ? null : zone.getZoneId())
				.add("spacenumber", SessionManager.getSpaceNumber())
				.add("lpn", SessionManager.getLpn())
				.add("state", SessionManager.getState())
				.add("duration", SessionManager.getDuration() > 0 ? String.valueOf(SessionManager.getDuration()) : null)
				.add("endtime", SessionManager.getEndTime() == null ? null : DialogUtils.convertToDate(SessionManager.getEndTime()))
				.add("billingtypeid", SessionManager.getBillingTypeId())
				.add("offerid", SessionManager.getPendingOfferId())
				.add("validationcode", SessionManager.getValidationCode())
				.add("payments", SessionManager.getPayments().toString()));
		if (response.json != null && response.json.optInt("status") == 200)
			SessionManager.setActiveSession(false);
		return response;
	}

	/**
	 * The price of parking in the selected zone for seconds, or until an end time when seconds is 0.
	 */
	public static ApiResponse getParkingRate(int seconds, String endTime) {
		ParkerSession zone = SessionManager.getSelectedZone();
		return invoke(request("GET", "getrate").add("zoneid", zone == null ? null : zone.getZoneId())
				.add("duration", seconds > 0 ? String.valueOf(seconds) : null).add("endtime", endTime));
	}

	/**
	 * The parker's sessions.
	 */
	public static ApiResponse getSession() {
		return invoke(request("GET", "getsession"));
	}

	/**
	 * Pays for extending a session by seconds, or until the exit time when seconds is 0; payments
	 * is a JSON array of billingtypeid, amountincents and offerid.
	 */
	public static ApiResponse extendParking(int parkerEntryId, int seconds, Date exitTime, String payments) {
		return invoke(request("POST", "extendparking").add("parkerentryid", String.valueOf(parkerEntryId))
				.add("duration", seconds > 0 ? String.valueOf(seconds) : null)
				.add("endtime", exitTime == null ? null : DialogUtils.convertToDate(exitTime))
				.add("payments", payments));
	}

	/**
	 * The request for a zone's information; token is InvalidTokenId as it needs no sign-in.
	 */
	public static ApiRequest getZoneInfo(String zoneId, String sessionToken) {
		return new ApiRequest("GET", getBaseUrl() + "getzoneinfo").add("zoneid", zoneId)
				.add("ppsessiondata", sessionToken);
	}

	// Payment.

	public static ApiResponse getPaymentCards() {
		return invoke(request("GET", "getpaymentcards"));
	}

	/**
	 * The parker's card on file, or whether a new one may be added.
	 */
	public static ApiResponse lookupCard() {
		return invoke(request("GET", "lookupcard"));
	}

	/**
	 * The card number exchanged for the payment gateway's token (cardhash) and the card's brand.
	 */
	public static ApiResponse tokenizeCard(String cardNumber) {
		return invoke(request("POST", "tokenizecard").add("cardnumber", cardNumber));
	}

	public static ApiResponse saveCard(String sessionToken, String cardToken, String expireMonth,
			String expireYear, String cardType, String cardTail, String zip, String name, String address1,
			String address2, String city, String state, boolean signingUp, String userId, String deviceId) {
		return invoke(new ApiRequest("POST", getBaseUrl() + "savecard").add("ppsessiondata", sessionToken)
				.add("cardhash", cardToken).add("expmonth", expireMonth).add("expyear", expireYear)
				.add("cardtype", cardType).add("cardtail", cardTail).add("zip", zip).add("name", name)
				.add("address1", address1).add("address2", address2).add("city", city).add("state", state)
				.add("signup", String.valueOf(signingUp)).add("parkerid", userId).add("deviceid", deviceId));
	}

	public static ApiResponse purchaseZoneCash(String sessionToken, String offerId, int buyAmountCents,
			int rechargeAmountCents, String userId) {
		return invoke(new ApiRequest("POST", getBaseUrl() + "purchasezonecash").add("ppsessiondata", token(sessionToken))
				.add("offerid", offerId).add("buyamountincents", String.valueOf(buyAmountCents))
				.add("rechargeamountincents", String.valueOf(rechargeAmountCents)).add("parkerid", userId));
	}

	/**
	 * A PayPal sign-in token for the parker.
	 */
	public static ApiResponse getPaypalToken(String apiId, String userId) {
		return invoke(request("GET", "getpaypaltoken").add("apiid", apiId).add("parkerid", userId));
	}

	public static ApiResponse removePaypal(String apiId, int apiType, String userId) {
		return invoke(request("POST", "removepaypal").add("apiid", apiId).add("apitype", String.valueOf(apiType))
				.add("parkerid", userId));
	}

	/**
	 * Where the session cookie is set for the PayPal pages.
	 */
	public static String getCookieUrl() {
		return getBaseUrl();
	}

	/**
	 * The PayPal sign-in page, to which the token is appended.
	 */
	public static String getPaypalBaseUrl() {
		return getBaseUrl() + "paypal/login?token=";
	}

	// Profile.

	/**
	 * The parker's first and last name and email address.
	 */
	public static ApiResponse getProfile() {
		return invoke(request("GET", "getprofile"));
	}

	public static ApiResponse saveProfile(String firstName, String lastName, String emailAddress) {
		return invoke(request("POST", "saveprofile").add("firstname", firstName).add("lastname", lastName)
				.add("emailaddress", emailAddress));
	}

	/**
	 * The parker's other settings: reminders (sendreminder) and receipts by email (enablereceipt), 1 or 0.
	 */
	public static ApiResponse getSettings() {
		return invoke(request("GET", "getsettings"));
	}

	public static ApiResponse saveSettings(boolean reminders, boolean reminderSound, boolean emailReceipts,
			boolean autoLogin, String language) {
		return invoke(request("POST", "savesettings").add("sendreminder", reminders ? "1" : "0")
				.add("remindersound", reminderSound ? "1" : "0").add("enablereceipt", emailReceipts ? "1" : "0")
				.add("autologin", autoLogin ? "1" : "0").add("language", language));
	}

	// Zone cash.

	/**
	 * The zone cash offers the parker holds, with their balances.
	 */
	public static ApiResponse getZoneCashList(String sessionToken, String parkerId, String deviceId) {
		return invoke(new ApiRequest("GET", getBaseUrl() + "getzonecashlist").add("ppsessiondata", token(sessionToken))
				.add("parkerid", parkerId).add("deviceid", deviceId));
	}

	/**
	 * The zone cash offers the operator sells, with the amounts each is bought in.
	 */
	public static ApiResponse getZoneCashOffers(String userId) {
		return invoke(request("GET", "getzonecashoffers").add("parkerid", userId));
	}

	/**
	 * Turns the offer's auto-recharge on ("1", at the amount) or off ("0").
	 */
	public static ApiResponse setAutoRecharge(String sessionToken, String offerId, String autoRecharge,
			int rechargeAmountCents) {
		return invoke(new ApiRequest("POST", getBaseUrl() + "setautorecharge").add("ppsessiondata", token(sessionToken))
				.add("offerid", offerId).add("autorecharge", autoRecharge)
				.add("rechargeamountincents", String.valueOf(rechargeAmountCents)));
	}

	/**
	 * The purchases, recharges and parking paid of one zone cash offer the parker holds.
	 */
	public static ApiResponse getZoneCashHistory(String offerId) {
		return invoke(request("GET", "getzonecashhistory").add("offerid", offerId));
	}

	// History, disputes and tickets.

	/**
	 * The parker's parkings, the latest first, each with what may still be done with it.
	 */
	public static ApiResponse getParkerHistory() {
		return invoke(request("GET", "getparkerhistory"));
	}

	/**
	 * Emails the receipt of the parking to the parker's address on file.
	 */
	public static ApiResponse emailReceipt(String parkerEntryId) {
		return invoke(request("POST", "emailreceipt").add("parkerentryid", parkerEntryId));
	}

	/**
	 * Ends a running parking now.
	 */
	public static ApiResponse cancelParking(String parkerEntryId) {
		return invoke(request("POST", "cancelparking").add("parkerentryid", parkerEntryId));
	}

	/**
	 * Disputes the ticket with the citation number given for the parking; the email address is
	 * given when none is on file.
	 */
	public static ApiResponse disputeTicket(String parkerEntryId, String citationNumber, String emailAddress,
			String comments) {
		return invoke(request("POST", "disputeticket").add("parkerentryid", parkerEntryId)
				.add("citationnumber", citationNumber)
				.add("emailaddress", emailAddress.length() > 0 ? emailAddress : null)
				.add("comments", comments));
	}

	/**
	 * The ticket with the citation number and the amount due on it.
	 */
	public static ApiResponse lookupTicket(String parkerEntryId, String citationNumber) {
		return invoke(request("GET", "lookupticket").add("parkerentryid", parkerEntryId)
				.add("citationnumber", citationNumber));
	}

	/**
	 * Pays the ticket with the citation number with the card on file.
	 */
	public static ApiResponse payTicket(String parkerEntryId, String citationNumber) {
		return invoke(request("POST", "payticket").add("parkerentryid", parkerEntryId)
				.add("citationnumber", citationNumber));
	}

	/**
	 * Where the log reports go: the server the app talks to.
	 */
	public static String getEndpoint() {
		return getBaseUrl();
	}
}
