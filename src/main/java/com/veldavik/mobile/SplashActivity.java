/*
 * Runs the app's startup sequence. On creation it stores the device id as the region, the launch
 * count and the font file names. A worker thread then loads the app strings, and the flow
 * continues on the UI thread with the operator settings. When there is no session token and
 * getRetryCount() is 0, it first loads a country list and waits for the country button before
 * fetching the settings. Once settings are stored, an existing session triggers a user info fetch
 * and sync, then the location check, then version-gated routing to the welcome or login screen.
 * Response handlers run on the worker thread that made the request, and they reach the UI through
 * runOnUiThread and the shared loadingDialog and operatorSettings fields.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.Country;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.LocaleHelper;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkingDataSync;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.services.GPSService;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

	private static final int statusCodeDefault = 0;

	/**
	 * getBodyFont and the other font getters return these names, and saveSplashConfig stores them.
	 * The heading and title fonts share one file.
	 */
	private static final String bodyFontFile = "NeoSans.otf";
	private static final String headingFontFile = "NeoSansPro-Bold.otf"; 
	private static final String titleFontFile = "NeoSansPro-Bold.otf"; 
	private static final String subtitleFontFile = "NeoSans.otf"; 
	private static final String captionFontFile = "NeoSans.otf"; 
	private static final String accentFontFile = "NothingYouCouldDo.ttf";
	private static final String buttonFontFile = "NeoSans.otf";

	/**
	 * Created in initSplashFlow, shown or updated by showLoadingMessage and dismissed by
	 * hideProgress. Those helpers post to the UI thread and check for null, so after clearDialogs
	 * they do nothing.
	 */
	ProgressDialog loadingDialog;
	/**
	 * Set only on the country-selection path in initOperatorConfig, and dismissed when the country
	 * response arrives.
	 */
	ProgressDialog wsProgressDialog;
	Typeface typeface;
	protected LinearLayout countrySelectionContainer;
	/**
	 * Device id from LocaleHelper, written as the region by saveSplashConfig on every creation.
	 */
	private String launchToken;
	/**
	 * Replaced on every operator response and null after an exception while reading one. The
	 * routing methods read it only after a status 200 response was parsed into it.
	 */
	AppConfig operatorSettings;
	Spinner countrySpinner;
	CountryAdapter countryAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Hides the country selection so it appears only once the country list has loaded.
		bindViews();
		launchToken = LocaleHelper.getDeviceId(this);
		// Runs before initSplashFlow, so the region and launch count are written
		// before the first request starts.
		saveSplashConfig();
		initSplashFlow();
	}

	/**
	 * Any exception is swallowed, so a view missing from the layout leaves its field null; only
	 * the container is null-checked before use.
	 */
	private void bindViews() {
		try {
			countrySelectionContainer = (LinearLayout) findViewById(R.id.countrySelectionContainer);
			countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
			if (countrySelectionContainer != null) {
				countrySelectionContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {}
	}

	@Override
	public void onResume() {
		Logger.log("splashActivity onResume()");
		super.onResume();
	}

	/**
	 * Loads the app strings in the background; the response continues with
	 * the operator settings.
	 */
	protected void initSplashFlow() {

		// Read here on the UI thread and captured by the request thread. In this class it is
		// always 0.
		int appLaunchCount = getRetryCount();

		String versionName = AppPrefs.getVersionName(this);

		Logger.log("strings", "Version: " + versionName);

		// A retry from the connection error dialog re-enters this method, so any earlier dialog is
		// dismissed before a new one replaces the reference.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = DialogUtils.createProgressDialog(this, getString(R.string.loading) + "...");
		// The dialog is not showing yet, so this call shows it with the message it was created
		// with.
		showLoadingMessage(getString(R.string.loading) + "...");

		new Thread(new Runnable(){
			@Override
			public void run() {
				handleStringsResponse(
						ApiClient.getStrings(appLaunchCount, versionName));
			}

		}).start();

	}


	/**
	 * The message argument is applied only when the dialog is already showing; otherwise the
	 * dialog is shown with its current text.
	 */
	private void showLoadingMessage(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null) {
					if (loadingDialog.isShowing()) {
						loadingDialog.setMessage(message);
					} else {
						loadingDialog.show();
					}
				}
			}
		});
	}

	private void hideProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null &&
						loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Stores new strings if the server sent them and continues the startup,
	 * or shows a connection error when no strings are available.
	 *
	 * @param response
	 */
	private void handleStringsResponse(ApiResponse response) {
		
		Logger.log("strings", "parseGetStringResponse");

		// TODO check status for failure case
		JSONObject responseJson = response.json;
		// Without a body, startup continues only when an earlier launch stored a strings version;
		// otherwise the connection error offers a retry.
		if (responseJson == null) {
			// With no body, startup continues only if an earlier launch stored a strings version;
			// otherwise the connection error dialog offers a retry.
			if (AppPrefs.getStringsVersion(this) != null) {
				continueStartup();
			} else {
				showConnectionError();
			}
		} else {

			try {

				// Check if the strings version has been modified.
				int status = responseJson.getInt("status");
				// The status comes from the JSON body, not the HTTP layer.
				if (status == HttpStatus.SC_OK) {

					JSONObject data = responseJson.getJSONObject("data");
					// Both the version and the whole data object are stored before Strings.reload,
					// so the reload sees the new data.
					AppPrefs.setStringsVersion(
							this, data.getString("0_version"));
					AppPrefs.setStringsData(this, data.toString());

					Logger.log("strings", "New Strings added");

					// Load new strings in the app.
					Strings.reload();
					continueStartup();

				} else if (status == HttpStatus.SC_NO_CONTENT) { // if 204 No change

					// Continue with the same Strings JSON stored locally.
					Logger.log("strings", "No change");
					continueStartup();
				} else {
					// Any other status falls back the same way as a missing body.
					if (AppPrefs.getStringsVersion(this) != null) {
						continueStartup();
					} else {
						showConnectionError();
					}
				}

			} catch (Exception e) {
				// A missing status or data key lands here and is treated like a failed request.
				if (AppPrefs.getStringsVersion(this) != null) {
					continueStartup();
				} else {
					showConnectionError();
				}
			}
		}

	}

	/**
	 * The dialog cannot be cancelled, and OK closes the activity.
	 */
	final void showApiError() {

		String message;

		message = getString(R.string.api_error, "the server");
		String apiErrorTitle = getString(R.string.error);

		/**
		 * close app on OK
		 */
		OnClickListener clickListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		};

		ConfirmDialog dialog = new ConfirmDialog(SplashActivity.this, 0, apiErrorTitle, message, clickListener);
		dialog.setCancelable(false);
		dialog.setPositiveText(getString(R.string.ok));
		dialog.show();

	}

	private void showConnectionError() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String source = "";
				// A source tag is added only in debug builds. The base URL is checked for "stag"
				// before "sandbox", so a URL containing both reads " [Stage]", and one with
				// neither reads " [Live]".
				if (LocaleHelper.isDebug) {
					String baseUrl = ApiClient.getBaseUrl();
					if (baseUrl.contains("stag"))
						source = "Stage";
					else if (baseUrl.contains("sandbox"))
						source = "Sandbox";
					else
						source = "Live";
					source = " [" + source + "]";
				}

				String message = getString(R.string.connection_error, source);
				String connectionErrorTitle = getString(R.string.connection_error_title);

				// Retry restarts the whole flow, beginning with the strings request.
				OnClickListener clickListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						initSplashFlow();
					}
				};

				ConfirmDialog dialog = new ConfirmDialog(SplashActivity.this, 0, connectionErrorTitle, message, clickListener);
				dialog.setCancelable(false);
				dialog.setPositiveText(getString(R.string.retry));
				dialog.show();

			}
		});
	}

	/**
	 * Continues with the operator settings on the UI thread.
	 */
	private void continueStartup() {
		// Handlers call this from a worker thread, so the operator step is moved to the UI thread,
		// where its dialogs are created.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initOperatorConfig();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log("spalshactivity destroyed");
	}

	@Override
	public void onNavigateBack() {
		finish();
	}

	@Override
	public void onNavigateNext() {
		hideProgress();
		// This may be reached from a worker thread through checkLocationAndProceed, so the
		// dismissal is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null &&
						loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});

		//check if what the user is running is greater than the minimumVersion specified by the AppConfig settings
		String minVersion = operatorSettings.getMinVersion();
		boolean supportedVersion = DialogUtils.isVersionSupported(minVersion);
		if (!supportedVersion) {
			showMinimumVersionFailure();
		} else {

			// Welcome opens when there is no session token or auto-login is disabled; login opens
			// only for a stored token with auto-login allowed.
			if (AppPrefs.getSessionToken(this) == null || AppPrefs.isAutoLoginDisabled(this)) {
				openWelcome();
			} else { 
				openLogin();
			}
		}
	}//onNavigateNext

	public void openLogin() {
		Intent launchIntent = new Intent(this, LoginActivity.class);
		startActivity(launchIntent);
		finish();
	}

	private void openWelcome() {
		Intent launchIntent = new Intent(this, WelcomeActivity.class);
		// Passes this activity's class name as "caller". Splash stays in the back stack unless the
		// operator settings ask for finish on navigate.
		launchIntent.putExtra("caller", getIntent().getComponent().getClassName());
		startActivity(launchIntent);
		if (operatorSettings != null &&
				operatorSettings.isFinishOnNavigate()) {
			finish();
		}
	}

	/**
	 * Get the operator settings from the WS, syncs with local data
	 */
	final void initOperatorConfig() {

		// Session state is reset before every settings fetch, including retries.
		SessionManager.setAppVersion( getString(R.string.app_version) );
		SessionManager.setReadyFlag(false);
		SessionManager.setCachedCountries((ArrayList<Country>) null);

		// getRetryCount() is 0 here, so without a session token this always takes the
		// country-selection path.
		if (AppPrefs.getSessionToken(this) != null || getRetryCount() > 0) {
			fetchOperatorSettings();
		} else {
			hideProgress();
			wsProgressDialog = DialogUtils.createProgressDialog(this, getString(R.string.ws_get_progress_message) + "...");
			showWsProgressAndFetch();
		}
	}

	private void fetchOperatorSettings() {

		showLoadingMessage(getString(R.string.loading) + "...");
		Logger.log("whitelabel operator = " + AppPrefs.getRegion(this));

		new Thread(new Runnable() {
			@Override
			public void run() {
				handleOperatorResponse(
						ApiClient.getOperatorSettings(
								ApiClient.WS_GETOPERATORSETTINGS));
			}
		}).start();
	}

	/**
	 * Stores the operator settings and continues, or offers a retry when
	 * none could be stored.
	 *
	 * @param response
	 */
	protected void handleOperatorResponse( ApiResponse response ) {

		hideProgress();

		JSONObject responseJson = response.json;		
		JSONObject dataObject;
		// Starts with an empty config, so a non-200 status leaves an empty config rather than the
		// previous one.
		operatorSettings = new AppConfig();

		if(responseJson == null){
			Logger.log("getoperatorsettings api failed");
			AppPrefs.setOperatorSettingsJson(this, "");
		}
		else{

			try {
				int status = responseJson.getInt("status");
				if (status == HttpStatus.SC_OK){
					// opt returns null for a missing key, and the toString call below then throws,
					// which the catch treats as failure.
					dataObject = (JSONObject) responseJson.opt("data");

					AppPrefs.setOperatorSettingsJson(this, dataObject.toString());
					operatorSettings = new AppConfig(dataObject);

					// Once operator settings in preferences are synced, set 
					// operator id from WS
					if (getRetryCount() > 0 && !"".equals(operatorSettings.getOperatorId())) {
						AppPrefs.setRegion(this, operatorSettings.getOperatorId());
					}
				}else{
					Logger.log("getoperatorsettings returned 404");	
					AppPrefs.setOperatorSettingsJson(this, "");
				}
			} catch (Exception e) {
				Logger.log("getoperatorsettings exception");
				operatorSettings = null;
				AppPrefs.setOperatorSettingsJson(this, ""); 
			}
		}

		// Success is judged by the stored JSON, which every branch above writes. Only status 200
		// stores a non-empty value, so routing uses a parsed config. The retry dialog repeats only
		// the settings fetch.
		if (AppPrefs.getOperatorSettingsJson(this).equals("")){//failure
			DialogUtils.showRetryDialog(this, new Runnable() {
				@Override
				public void run() {
					fetchOperatorSettings();
				}
			});
		} else {//success
			routeAfterOperator();
		}
	}

	/**
	 *
	 * Helper method to control what happens after operator settings are retrieved
	 * based on user session existence.
	 *
	 */
	private void routeAfterOperator() {

		if (AppPrefs.getSessionToken(this) != null) { //session exists
			showLoadingMessage(getString(R.string.loading) + "...");
			// The token is read again inside the thread when the request is built.
			new Thread(new Runnable() {
				@Override
				public void run() {
					handleUserInfoResponse(
							ApiClient.getUserInfo(ApiClient.WS_GETUSER_INFO,
									AppPrefs.getSessionToken(SplashActivity.this)));
				}
			}).start();
		} else {  //session does not exist
			hideProgress();
			checkLocationAndProceed();
		}
		// The locale is applied straight after the user info request starts, without waiting for
		// its response.
		applyLocale();
	}

	/**
	 * Whether a language code is stored decides the branch, but the locale itself is built from
	 * the stored language tag. An empty code falls back to the device default.
	 */
	private Locale resolveLocale() {

		Locale locale;

		String languageCode = AppPrefs.getLanguageCode(getBaseContext());
		String lang = AppPrefs.getLanguageTag(getBaseContext());

		if (!"".equals(languageCode)) {
			locale = LocaleHelper.toLocale(lang);
		} else {
			locale = Locale.getDefault();
		}
		return locale;
	}

	private void applyLocale() {

		Locale locale = resolveLocale();

		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(
				config, getBaseContext().getResources().getDisplayMetrics());
	}

	private void showMinimumVersionFailure() {
		// The app name is formatted into the message, and running the dialog's action closes the
		// activity.
		DialogUtils.showActionDialog(
				SplashActivity.this,
				Strings.get(R.string.splash_minimum_version_fail_header),
				String.format(
						Strings.get(R.string.splash_minimum_version_fail_message),
						Strings.get(R.string.app_name)),
						false,
						new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
	}

	/**
	 * Handles the user info response. Clears the session when there is no
	 * response, the user is not found or the data cannot be read; otherwise
	 * syncs the user data and continues.
	 *
	 * @param response
	 */
	final void handleUserInfoResponse(ApiResponse response) {
		hideProgress();
		JSONObject responseJson = response.json;
		Logger.log("SplashActivity", String.valueOf(responseJson));
		if (responseJson == null) { // no response (null)
			// unable to get user info, clear session
			AppPrefs.clearSession(this);
			logout();
		} else {

			try {
				int status = responseJson.getInt("status");
				// A 404 or 403 clears the session only when no Facebook id is stored (empty
				// string).
				if ((status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_FORBIDDEN) && AppPrefs.getFacebookId(this).equals("")) { //user not found - status
					AppPrefs.clearSession(this);
					logout();
				}
				// Status sync runs only for 200, but the data block below is read for any status
				// that carries data.
				if (status == HttpStatus.SC_OK)
					ParkingDataSync.syncStatus(responseJson, operatorSettings.getEndpoint(), operatorSettings.isFinishOnNavigate());

				if(responseJson.has("data")){

					JSONObject userData = responseJson.getJSONObject("data");
					JSONObject fbDataObj = responseJson.getJSONObject("data");   
					// Payment card, email, reminder and help number default to false or empty when
					// their keys are null or missing.
					if ( !fbDataObj.isNull("paymentcard") ) {
						SessionManager.setHasPaymentCard(true);
					} else {
						SessionManager.setHasPaymentCard(false);
					}

					if (!userData.isNull("hasemailaddress"))
						AppPrefs.setHasEmailAddress(this,userData.getBoolean("hasemailaddress"));
					else
						AppPrefs.setHasEmailAddress(this,false);

					if (!userData.isNull("sendreminder"))
						AppPrefs.setSendReminder(this,userData.getBoolean("sendreminder"));
					else
						AppPrefs.setSendReminder(this,false);

					if (!userData.isNull("helpnumber"))
						AppPrefs.setHelpNumber(this,userData.getString("helpnumber"));
					else
						AppPrefs.setHelpNumber(this, "");

					ParkingDataSync.syncUser(this, userData);
					ParkingDataSync.syncVehicles(this, userData);

				}
				// Reached for every parsed response with a status, whatever its value.
				checkLocationAndProceed();

			} catch (JSONException e) {
				// no data, sign out and clear session
				e.printStackTrace();
				AppPrefs.clearSession(this);
				logout();
			}

		}
	}

	private boolean gpsEnabled;

	private void checkLocationAndProceed() {

		// Reset on every call. When location is not required it stays false, and the GPS service
		// is never started.
		gpsEnabled = false;

		if (operatorSettings.isLocationRequired()) {
			LocationManager locationManager =
					(LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Either provider counts: with location required, network on and GPS off, the result
			// is true.
			gpsEnabled =
					locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
					locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}

		if (gpsEnabled) {
			startGpsService();
			onNavigateNext();
		} else {
			Logger.log("acde", "--> " + AppPrefs.isGpsPromptShown(SplashActivity.this));
			// The prompt appears at most once, because promptGpsRequired sets this flag before
			// showing it.
			if (AppPrefs.isGpsPromptShown(this)) {
				onNavigateNext();
			} else {
				promptGpsRequired(enableGpsRunnable, cancelRunnable);
			}
		}
	}

	/**
	 * Declining the GPS prompt continues navigation without starting the GPS service.
	 */
	Runnable cancelRunnable = new Runnable() {
		@Override
		public void run() {
			onNavigateNext();
		}
	};

	/**
	 * Unlike the cancel path, this hands off to ServiceLauncher.enableGps and does not call
	 * onNavigateNext itself.
	 */
	Runnable enableGpsRunnable = new Runnable() {
		@Override
		public void run() {
			ServiceLauncher.enableGps(SplashActivity.this);
		}
	};

	private void promptGpsRequired(Runnable onEnable, Runnable onCancel) {
		AppPrefs.setGpsPromptShown(this, true);
		Logger.log("acde", "--> Setting it to true");
		Logger.log("acde", "--> " + AppPrefs.isGpsPromptShown(SplashActivity.this));
		DialogUtils.showOptionDialog(
				this,
				Strings.get(R.string.gps_required_title),
				Strings.get(R.string.gps_required_message),
				false,
				onEnable,
				onCancel);
	}

	final void startGpsService() {
		Class<?> service = GPSService.class;
		ServiceLauncher.launch(service, this, this, false);
	}

	/**
	 * Any exception from hiding the progress is ignored, so the settings fetch still starts.
	 */
	Runnable continueRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				hideProgress();
			} catch (Exception e) {}
			fetchOperatorSettings();
		}
	};

	Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			initSplashFlow();
		}
	};

	/**
	 * Returns 0 in this class. It is stored as the launch count, sent with the strings request,
	 * and gates the direct settings fetch and the operator-id region update. A subclass can
	 * override it.
	 */
	public int getRetryCount() {
		return 0;
	}

	public String getBodyFont() { return bodyFontFile; }

	public String getHeadingFont() { return headingFontFile; }

	public String getTitleFont() { return titleFontFile; }

	public String getSubtitleFont() { return subtitleFontFile; }

	public String getCaptionFont() { return captionFontFile; }

	public String getAccentFont() { return accentFontFile; }

	public String getButtonFont() { return buttonFontFile; }


	/**
	 * Runs on every creation. It stores the launch token as region, the
	 * retry count as launch count, and the font file names. The font getters are public, so
	 * subclasses may override them.
	 */
	protected void saveSplashConfig() {
		// Overwrites any earlier region on each creation. A later country selection or operator id
		// can replace it.
		AppPrefs.setRegion(this, launchToken);
		AppPrefs.setAppLaunchCount(this, getRetryCount());

		AppPrefs.setBodyFontFile(this, getBodyFont());
		AppPrefs.setHeadingFontFile(this, getHeadingFont());
		AppPrefs.setTitleFontFile(this, getTitleFont());
		AppPrefs.setSubtitleFontFile(this, getSubtitleFont());
		AppPrefs.setCaptionFontFile(this, getCaptionFont());
		AppPrefs.setAccentFontFile(this, getAccentFont());
		AppPrefs.setButtonFontFile(this, getButtonFont());
	}

	private void showWsProgressAndFetch() {

		// Called on the UI thread, so the dialog is shown before the request thread starts.
		wsProgressDialog.show();
		new Thread(new Runnable(){
			@Override
			public void run() {
				handleCountriesResponse(
						ApiClient.getCountries(ApiClient.WS_GETCOUNTRIES));
			}
		}).start();
	}

	/**
	 * Fills the country selection for the first run.
	 *
	 * @param response
	 */

	@SuppressWarnings("deprecation")
	final void handleCountriesResponse(ApiResponse response) {

		JSONObject responseJson = response.json;
		// The progress dismissal is wrapped so that a failure there still lets the error dialog
		// show.
		if (responseJson == null) {
			try {
				if (wsProgressDialog != null && wsProgressDialog.isShowing())
					wsProgressDialog.dismiss();
			} catch (Exception e) {
				// No op
			}
			DialogUtils.showErrorDialog(this);

		} else {

			try {
				int status = responseJson.getInt("status");
				if (status == HttpStatus.SC_OK){

					try {
						if (wsProgressDialog != null && wsProgressDialog.isShowing())
							wsProgressDialog.dismiss();
					} catch (Exception e) {
						// No op
					}

					JSONArray data = responseJson.getJSONArray("data");
					// The array has one entry per JSON element. The spinner name "United States of
					// America" is shortened to "United States".
					Country[] countries = new Country[data.length()];

					for ( int i = 0; i < data.length(); i++ ) {
						countries[i] = new Country( (JSONObject) data.get(i) );
						// Shorter display name for the spinner.
						//TODO: should name change be moved into country data model?
						if(countries[i].getName().equals("United States of America"))
						{
							countries[i].setName("United States");
						}
					}

					countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
					// The adapter is built on the worker thread and attached to the spinner on the
					// UI thread.
					countryAdapter = new CountryAdapter(
							this, this, R.layout.spinner_row, R.id.spinnerRow, countries);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							countrySpinner.setAdapter(countryAdapter);
							countrySelectionContainer.setVisibility(View.VISIBLE);
						}
					});

					// Every spinner selection writes that country's code as the region straight
					// away.
					countrySpinner.setOnItemSelectedListener( new OnItemSelectedListener() {

						@Override
						public void onItemSelected(
								AdapterView<?> adapter, View v, int pos, long id) {

							Country country = (Country)adapter.getItemAtPosition(pos);
							AppPrefs.setRegion(SplashActivity.this, country.getCode());
						}

						@Override public void onNothingSelected(AdapterView<?> parent) {}
					});

					// The saved country code is compared with each country code, ignoring case,
					// and the first match is selected.
					String savedCountryCode = AppPrefs.getSavedCountryCode(this);
					if (savedCountryCode != null) {
						// The loop variable is final per iteration, so the posted selection refers
						// to the matched country.
						for (Country country : countryAdapter.countries) {
							if (savedCountryCode.equalsIgnoreCase(country.getCode())) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										countrySpinner.setSelection(countryAdapter.getPosition(country));
									}
								});
								break;
							}
						}
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});

				} else {
					// The status is passed on as text. Only "404" shows an alert; other statuses
					// just dismiss the progress dialog.
					showStatusError(responseJson.getString("status"));
					return;
				}

			} catch (JSONException e) {
				try {
					if (wsProgressDialog != null && wsProgressDialog.isShowing())
						wsProgressDialog.dismiss();
				} catch (Exception ex) {
					// No op
				}
				DialogUtils.showErrorDialog(this);
			}
		}
	}

	private void showStatusError(String status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (wsProgressDialog != null && wsProgressDialog.isShowing()) {
					wsProgressDialog.dismiss();
				}
			}
		});

		if (status.equals("404")) {
			DialogUtils.showAlert(this, Strings.get(R.string.ws_not_found_title),
					Strings.get(R.string.ws_not_found_message));
		}
	}

	/**
	 * Splash layout xml OnClick handler for button
	 */
	public void onCountryButtonClick(View view) {

		// Needs the country list to have loaded, since countryAdapter is set only then. The
		// selected country's code becomes the region before the settings fetch.
		Country country =
				countryAdapter.getCountry(countrySpinner.getSelectedItemPosition());
		AppPrefs.setRegion(this, country.getCode());
		fetchOperatorSettings();
	}

	/**
	 * Drops the dialog references.
	 */
	@Override
	public void clearDialogs() {
		// The references are dropped without dismissing; the show and hide helpers check for null.
		loadingDialog = null;
		wsProgressDialog = null;
	}
}
