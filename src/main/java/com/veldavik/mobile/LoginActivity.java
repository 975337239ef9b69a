package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.veldavik.mobile.transit.model.ZoneEntry;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkerEntry;
import com.veldavik.mobile.util.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private ProgressDialog progressDialog;
	ProgressDialog savingDialog;

	private CheckBox autoLoginCheckBox;
        EditText pinTextBox;
	
	private int loginAttempts;
	private int maxLoginAttempts = 3;
	private int warningThreshold = 1;
	
	GraphUser user;
	private LoginButton facebookLoginButton;
	private AppConfig userInfo;
	
	TextWatcher pinWatcher = new PinTextWatcher2(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		setupUI(findViewById(R.id.parent));
		initComponents();
		
		// Check if we're auto logging in (or not)
		restoreAutoLogin();

		SessionManager.setLoggedIn(false);
		
		// Check for remembered PIN
		this.checkSavedLogin();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/*
	 * Restore "Stay signed in" preference.
	 */
	private void restoreAutoLogin() {
		this.autoLoginCheckBox.setChecked(!AppPrefs.isAutoLoginDisabled(this));
	}

	// EXIT **************************************************************************
	
	@Override
	public void onNavigateBack() {
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		this.finish();
	}
	
	// PUBLIC METHODS ****************************************************************
	
	@Override
	public void onNavigateNext() {
		Intent intent = null;
		
		if (this.userInfo.isParkingEnabled()) {
			//Check out we have current session
			ArrayList<ParkerEntry> parkerEntries = SessionManager.getParkerEntries();
			if (this.userInfo.isWhitelabel() && this.userInfo.getSignupMode() == 1 && (!SessionManager.isProfileComplete() || !SessionManager.isZoneCashSetUp())) {
				Bundle bundle = new Bundle();
				bundle.putInt("whitelabelsignupzonecash", 1);
				
				intent = new Intent(LoginActivity.this, ProfileActivity.class);
				intent.putExtras(bundle);
			} else if(parkerEntries != null && parkerEntries.size() > 0) {
				intent = new Intent(this, SessionActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				int activeId = parkerEntries.get((parkerEntries.size() - 1)).getId();
				Bundle bundle = new Bundle();
				bundle.putInt("parkerentryid", activeId);
				intent.putExtras(bundle);
			} else {
				intent = new Intent(this, ZoneActivity.class);
			}
		} else if(this.userInfo.isTransitEnabled()) {
			ArrayList<ZoneEntry> zoneEntries = SessionManager.getZoneEntries();
			if(zoneEntries != null && zoneEntries.size() > 0) {
				intent = new Intent().setClassName(this, "com.veldavik.mobile.transit.ParkingActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				int activeId = zoneEntries.get((zoneEntries.size() - 1)).getParkerEntryId();
				Bundle bundle = new Bundle();
				bundle.putInt("parkerentryid", activeId);
				intent.putExtras(bundle);
			} else {
				intent = new Intent().setClassName(LoginActivity.this, "com.veldavik.mobile.transit.TransitActivity");
			}
		}
		
		startActivity(intent);
		this.finish();
	}

        public void onSecurityGuaranteeClick(View v) {
            Intent intent = new Intent(this, SecurityActivity.class);
            this.startActivity(intent);
        }
	
	public void onSignInButtonClick(View v) {
		if (isPinValid()) {
			startLogin();
		}
	}
	
	public void onResetButtonClick(View v) {
		DialogUtils.showConfirmDialog(
                    this, 
                    android.R.drawable.ic_menu_help, 
                    Strings.get(R.string.lw_reset_pin_title),
                    Strings.get(R.string.lw_reset_pin_message), 
                    true,
                    new ResetPinConfirmListener(this),
                    new ResetPinCancelListener(this));
	}
	
	/**
	 * Show the reset PIN dialog without a cancel option.
	 */
	public void showResetPinDialog() {
		DialogUtils.showIconDialog(this, 
				android.R.drawable.ic_menu_help, 
				Strings.get(R.string.lw_reset_pin_title), 
				Strings.get(R.string.lw_reset_pin_message), 
				false,
                new ResetPinDialogListener(this));
	}
	
	/**
	 * Go to payment.
	 */
	final void goToPayment() {
		SessionManager.setGoingToPayment(true);
		
		// Go to payment.
		Intent intent = new Intent(LoginActivity.this, PaymentActivity.class);
		
		startActivityForResult(intent, 0);
		this.finish();
	}
	
	// PRIVATE methods ***************************************************************
	
	private void initComponents() {
		SessionManager.setGoingToPayment(false);
		try {
			JSONObject json = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
			this.userInfo = new AppConfig(json);
		} catch(Exception ex) {
			ex.printStackTrace();
			this.userInfo = new AppConfig();
		}
		
		Logger.log("in init components");
		this.autoLoginCheckBox = (CheckBox) findViewById(R.id.loginAutomaticallyCheckBox);
		this.pinTextBox = (EditText) findViewById(R.id.pinTextBox);
		this.facebookLoginButton = (LoginButton) findViewById(R.id.fbLoginButton);
		this.pinTextBox.requestFocus();
		
		this.pinTextBox.addTextChangedListener(this.pinWatcher);
		
		// The progress dialog we will be displaying.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Strings.get(R.string.lw_progress_message) + "...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);

		// The progress dialog that will be displayed while saving.
		this.savingDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.pfw_saving) + "...");

		// Get the number of login attempts.
		this.loginAttempts = Integer.parseInt(AppPrefs.getLoginAttempts(this));

		Logger.log("current login attempts = " + this.loginAttempts);
		
		ServiceLauncher.launch(this);
		
		if (this.loginAttempts >= this.maxLoginAttempts) {
			showResetPinDialog();
		}
		
		//Set string from language resource
		((EditText)findViewById(R.id.pinTextBox)).setHint(Strings.get(R.string.lw_pin_hint_text));
		((CheckBox)findViewById(R.id.loginAutomaticallyCheckBox)).setText(Strings.get(R.string.ow_keep_signed_label));
		((Button)findViewById(R.id.resetButton)).setText(Strings.get(R.string.lw_reset_button_title));
		((Button)findViewById(R.id.signInButton)).setText(Strings.get(R.string.lw_sign_in_button_title));
	}

	/**
	 * Make sure user has entered a 4-digit PIN.
	 * @return boolean indicating if valid or not
	 */
	private boolean isPinValid() {
		boolean ok = true;
		
		// Check for 4-digit pin before accepting.
		if (this.pinTextBox.getText().length() != 4) {
			DialogUtils.showAlert(this, Strings.get(R.string.lw_invalid_pin_header), Strings.get(R.string.lw_invalid_pin_length));
			ok = false;
		}
		
		return ok;
	}
	
	/**
	 * Attempt to log in, showing progress dialog.
	 */
	private void startLogin() {
		progressDialog.show();
		
		new Thread(new LoginRequestRunnable(this)).start();
	}
	
	/**
	 * Callback for server response after sending credentials.
	 * @param response
	 */
	final void onLoginResponse(ApiResponse response) {
		JSONObject json = response.json;
		
		try 
		{
			// cancel progress dialog
			if ((progressDialog != null) && (progressDialog.isShowing())) 
			{
				progressDialog.dismiss();
			}
		} 
		catch (Exception e) 
		{
			// Ignore dismiss errors.
		}
		
		if (json != null)
		{
			try
			{
				if (json.getInt("status") == 200)
				{
					// Log in succeeded.
					JSONObject data = (JSONObject)json.opt("data");
					AppPrefs.setSessionToken(this, data.getString("ppsessiondata"));
					handleTermsResponse(data);
				}
				else 
				{
					onLoginFailure();
				}
			}
			catch (JSONException e)
			{
				DialogUtils.showConnectionError(this);
			}
		}
		else 
		{
			DialogUtils.showConnectionError(this);
		}
	}
	
	private void handleTermsResponse(JSONObject json) {
		AppPrefs.setAutoLogin(this, this.autoLoginCheckBox.isChecked());
		
		try {
			if (json.has("term")) {
				JSONArray terms = json.getJSONArray("term");
				if(terms.length() > 0) {
					JSONObject term = terms.getJSONObject(0);
					String termUrl = term.getString("term_url");
					String privacyPolicyUrl = term.getString("condition_url");
					// Need to show terms in UI thread.
					this.runOnUiThread(new TermsRunnable(LoginActivity.this, termUrl, privacyPolicyUrl));
				} else {
					this.onLoginSuccess();
				}
			} else {
				this.onLoginSuccess();
			}
		}
		catch (JSONException e) {
			// Show the error on the UI thread.
			this.runOnUiThread(new TermsErrorRunnable(LoginActivity.this));
		}
	}
	
	/**
	 * Prepare to make the login request by showing the progress dialog then sending
	 * the request in a separate thread.
	 */
	final void sendLoginRequest() {
		// Show the progress dialog immediately.
		progressDialog.show();
		
		// Send the request.
		new Thread(new SendLoginRunnable(LoginActivity.this)).start();
	}
	
	/**
	 * Handle response from server requesting PIN reset.
	 * @param response
	 */
	final void onResetPinResponse(ApiResponse response) {
		JSONObject json = response.json;
		try {
			// cancel progress dialog
			if ((progressDialog != null) && (progressDialog.isShowing())) {
				progressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
			// Ignore dismiss errors.
		}
		
		if (json != null) {
			try {
				if (json.getInt("status") == 200) {
					// We can log in!
					onLoginSuccess();
				}
				else {
					onLoginFailure();
				}
			}
			catch (JSONException e)
			{
				DialogUtils.showConnectionError(this);
			}
		}
		else {
			DialogUtils.showConnectionError(this);
		}
	}
	
	/**
	 * On successful log in, do the following.
	 */
	private void onLoginSuccess() {
		// Reset failed attempt count.
		AppPrefs.setLoginAttempts(this, "0");
		
		// Only persist PIN if they want us to.
		if (this.autoLoginCheckBox.isChecked()) {
			AppPrefs.setPin(this, this.pinTextBox.getText().toString());
		} else {
			// Clear the PIN which signals next time to prompt the user.
			AppPrefs.setPin(this, "");
		}
		
		// Tell other activities that we have a session!
		SessionManager.setLoggedIn(true);
				
		onNavigateNext();
	}
	
	/**
	 * On login failure, do the following.
	 */
	private void onLoginFailure() {
		loginAttempts++;
		AppPrefs.setLoginAttempts(this, "" + loginAttempts);
		
		if (loginAttempts >= maxLoginAttempts) {
			// Automatically contact server to request PIN reset.
			this.requestPinReset();
			this.showResetPinDialog();
		} else {
			// Reset the PIN box.
			this.resetPinBox();
			
			// After the first failed attempt, warn how many attempts remain.
			if (loginAttempts > warningThreshold && loginAttempts <= maxLoginAttempts) {
				DialogUtils.showActionDialog(this, Strings.get(R.string.lw_error_title), String.format(Strings.get(R.string.lw_warning_message), (maxLoginAttempts - loginAttempts)), true, new WarningDialogListener(this));
			} else {
				DialogUtils.showActionDialog(this, Strings.get(R.string.lw_error_title), Strings.get(R.string.lw_error_message), true, new ErrorDialogListener(this));
			}
			
			this.clearPinOnUiThread();
		}
	}
	
	/**
	 * Log in with the saved PIN when auto login is on.
	 */
	private void checkSavedLogin() {
		this.prepareScreen();
		if (!AppPrefs.isAutoLoginDisabled(this)) {
			// Grab the PIN from shared preferences.
			this.pinTextBox.setText(AppPrefs.getPin(this));
			startLogin();
		} else {
			// Clear the PIN box.
			this.resetPinBox();
		}
	}
	
	/**
	 * Make server call to inform it we need a PIN reset.
	 */
	private void requestPinReset() {
		new Thread(new ResetPinRunnable(LoginActivity.this)).start();
	}
	
	protected void onAuthResponse(ApiResponse response){}

	final void clearPinOnUiThread() {
		this.runOnUiThread(new ClearPinRunnable(LoginActivity.this));
	}
	
	/**
	 * Act once four digits are entered and auto login is off.
	 */
	final void checkPinLength() {
		int pinLength = this.pinTextBox.getText().length();
		Logger.log("length of input = " + pinLength);
		
		if (pinLength == 4 && AppPrefs.isAutoLoginDisabled(this)) {
			DialogUtils.hideSoftKeyboard(this);
		}
	}
        
        public void onLinkToFbClick(View v) {
            if (Session.getActiveSession() == null) {
                Log.i("Profile", "permissions");
                facebookLoginButton.setReadPermissions(Arrays.asList("user_birthday", "email"));
            }
        }
        
        @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
            super.onActivityResult(requestCode, resultCode, data);
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            Session.openActiveSession(this, true, new FacebookSessionCallback(this));
	}
        
        final void startSaving() {
		this.savingDialog.show();
                new Thread(new SavingRunnable(LoginActivity.this)).start();
	}
        
        protected void handleAuthResponse(ApiResponse response)
	{
		this.runOnUiThread(new AuthResponseRunnable(this, response));
	}
	
        /**
	 * Clear all dialog objects so we don't have a memory leak.
	 */
	@Override
	public void clearDialogs() {
		this.progressDialog = null;
		this.savingDialog = null;
	}
}
