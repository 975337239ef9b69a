/*
 * Lets the user create or reset a four-digit PIN, then registers or updates the phone with the
 * server. A button click checks the two fields, shows the non-cancelable save dialog and starts a
 * background thread. That thread is an update when a phone id is already stored, otherwise a
 * create. On success the create and update handlers store their results and start the post-save
 * thread. A successful session response stores the session token and ends with a success dialog or
 * a redirect to the profile screen, and every failure path dismisses the save dialog before
 * showing an error dialog.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;

public class CreatePinActivity extends BaseActivity {
	
	private Button createPinButton;
	private ProgressDialog saveDialog;
	private ProgressDialog syncDialog;
	EditText pinTextBox;
	EditText confirmPinTextBox;
	private TextView createPinPromptLabel;
	private TextView pinExplanation;
	private TextView createPinTitle;
	/**
	 * Parsed operator settings. setupViews falls back to a default AppConfig on any parse error,
	 * so later reads such as in onNavigateNext and showSuccessAndProceed do not see null.
	 */
	private AppConfig accountInfo;
	/**
	 * Copied from SessionManager.isPinReset() at creation. It decides the profile redirect in
	 * showSuccessAndProceed, while the success dialog text rereads SessionManager at that time.
	 */
	private boolean resetMode;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The progress dialogs are built before the layout is set, so saveDialog already exists by
		// the time a button click can call savePin.
		createProgressDialogs();
		setContentView(R.layout.activity_create_pin);
		setupToolbar();
		setupUI(findViewById(R.id.parent));
		setupViews(SessionManager.isPinReset());
		loadInitialData();
		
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
	public void onNavigateBack() {
		finish();
	}
	
	@Override
	public void onNavigateNext() {
		
		// Defaults to the zone screen, which is also the result when neither parking nor transit
		// is enabled; transit is chosen only when parking is off.
		Intent nextScreen = new Intent(this, ZoneActivity.class);
		if(accountInfo.isParkingEnabled()){
			nextScreen = new Intent(this, ZoneActivity.class);
		}else if(accountInfo.isTransitEnabled()){
			nextScreen = new Intent().setClassName(this, "com.veldavik.mobile.transit.TransitActivity");
		}
		
		startActivity(nextScreen);
		finish();
	}
	
	final void dismissSaveDialog() {
		try {
			// clearDialogs sets saveDialog to null, and the null check makes a later call do
			// nothing; any exception thrown by dismiss is swallowed.
			if (saveDialog != null && saveDialog.isShowing()) {
				saveDialog.dismiss();
			}
		} catch (Exception e) {}
	}
	
	public void onCreatePinButtonClick(View v) {
		
		// Length is checked before matching, so a short PIN gets the no-PIN dialog even if both
		// fields agree.
		if (this.isPinLengthValid()) {
			if (this.pinsMatch()) {
				this.savePin();
			} else {
				showTryAgainDialog();
			}
		} else {
			showNoPinDialog();
		}
	}
	
	final void clearPinFields() {
		// Focus moves to the first field before the keyboard request, so the implicit show targets
		// that field.
		this.pinTextBox.requestFocus();
		pinTextBox.setText("");
		pinTextBox.setSelection(0);
		confirmPinTextBox.setText("");
		InputMethodManager showkeyboard = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		showkeyboard.showSoftInput(this.pinTextBox, InputMethodManager.SHOW_IMPLICIT);
	}
	
	// dialogs
	
	private void showTryAgainDialog() {
		
		DialogUtils.showDialog(this, Strings.getString(R.string.cpw_try_again_title), Strings
				.getString(R.string.cpw_try_again_message), true, new TryAgainListener(this));
	}
	
	private void showNoPinDialog() {
		
		DialogUtils.showDialog(this, Strings.getString(R.string.cpw_no_pin_title), Strings
				.getString(R.string.cpw_no_pin_message), true, new NoPinListener(this));
	}
	
	/*
	 * Sets up the views for create or reset mode and loads the account config.
	 */
	private void setupViews(boolean resetMode) {
		
		this.resetMode = resetMode;
		this.createPinButton = (Button) findViewById(R.id.createPinButton);
		this.createPinPromptLabel = (TextView) findViewById(R.id.createPinPromptLabel);
		this.pinTextBox = (EditText) findViewById(R.id.pinTextBox);
		this.confirmPinTextBox = (EditText) findViewById(R.id.confirmPinTextBox);
		this.pinExplanation = (TextView) findViewById(R.id.pinExplanation);
		this.createPinTitle = (TextView) findViewById(R.id.createPinTitle);
		
		// Each field gets its own watcher instance, bound to that field.
		this.pinTextBox.addTextChangedListener(new PinTextWatcher(this,
				this.pinTextBox));
		this.confirmPinTextBox.addTextChangedListener(new PinTextWatcher(this,
				this.confirmPinTextBox));
		
		if (resetMode) {
			this.createPinButton.setText(Strings.getString(R.string.cpw_reset_pin));
			this.createPinPromptLabel.setText(Strings.getString(R.string.cpw_create_label));
			this.pinExplanation.setText(Strings.getString(R.string.cpw_why_reset));
			this.createPinTitle.setText(Strings.getString(R.string.rpna_title));
		} else {
			this.createPinButton.setText(Strings.getString(R.string.cpw_create_pin));
			this.createPinPromptLabel.setText(Strings.getString(R.string.cpw_create_label));
			this.pinExplanation.setText(Strings.getString(R.string.cpw_create_pin_info));
			this.createPinTitle.setText(Strings.getString(R.string.cpw_window_title));
		}
		
		// Any exception, including a missing or malformed settings string, leaves a default
		// AppConfig in place rather than aborting setup.
		try {
			JSONObject json = new JSONObject(AppPrefs
					.getOperatorSettingsJson(this));
			this.accountInfo = new AppConfig(json);
		} catch (Exception e) {
			e.printStackTrace();
			this.accountInfo = new AppConfig();
		}
		
		((EditText) findViewById(R.id.pinTextBox)).setHint(Strings
				.getString(R.string.cpw_create_hint_text));
		((EditText) findViewById(R.id.confirmPinTextBox)).setHint(Strings
				.getString(R.string.cpw_confirm_pin_empty_text));
		
	}
	
	private void createProgressDialogs() {
		
		this.syncDialog = new ProgressDialog(this);
		this.syncDialog.setMessage(Strings.getString(R.string.cpw_synchronise_progress_message)
				+ "...");
		this.syncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user cannot dismiss the spinner while a request thread is still
		// running.
		this.syncDialog.setCancelable(false);
		
		this.saveDialog = new ProgressDialog(this);
		this.saveDialog.setMessage(Strings.getString(R.string.cpw_save_progress_message)
				+ "...");
		this.saveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.saveDialog.setCancelable(false);
	}
	
	final boolean isPinLengthValid() {
		
		// Only exactly four characters pass, so "123" and "12345" both fail. On a pass, focus
		// moves to the confirm field as a side effect.
		if (this.pinTextBox.getText().toString().length() == 4) {
			this.confirmPinTextBox.requestFocus();
			return true;
		} else {
			return false;
		}
	}
	
	private boolean pinsMatch() {
		// Plain string equality, so "0123" and "123" differ; this is called only after the length
		// check.
		return pinTextBox.getText().toString().equals(
				confirmPinTextBox.getText().toString());
	}
	
	private void startCreateThread() {
		
		Thread thread = new Thread(new CreatePinRunnable(this));
		thread.start();
	}
	
	private void startUpdateThread() {
		
		Thread thread = new Thread(new UpdatePinRunnable(this));
		thread.start();
	}
	
	private void savePin() {
		
		this.saveDialog.show();
		
		// A stored phone id means the device is already registered, so the PIN is updated instead
		// of a new account being created.
		if (AppPrefs.getPhoneId(this) != null) {
			this.startUpdateThread();
		} else {
			this.startCreateThread();
		}
	}
	
	void handleCreateResponse(ApiResponse response) {
		
		JSONObject json = response.json;
		
		if (json != null) {
			try {
				// The status comes from the JSON body, not the HTTP status line. A missing
				// "status", "data", "phoneid" or "parkerid" key throws JSONException and takes the
				// parse-error path.
				int status = json.getInt("status");
				
				if (status == HttpsURLConnection.HTTP_OK) {
					JSONObject data = json.getJSONObject("data");
					String phoneId = data.getString("phoneid");
					String parkerId = data.getString("parkerid");
					AppPrefs.setPhoneId(this, phoneId);
					AppPrefs.setParkerId(this, parkerId);
					AppPrefs.setPinCreated(this, true);
					// The save dialog stays up on this path, and the post-save thread continues
					// the chain.
					this.startPostSaveThread();
				} else {
					dismissSaveDialog();
					DialogUtils.showErrorDialog(this, new SyncErrorListener(this));
				}
			} catch (JSONException e) {
				dismissSaveDialog();
				DialogUtils.showErrorDialog(this, new SyncParseErrorListener(this));
			}
		} else {
			dismissSaveDialog();
			DialogUtils.showErrorDialog(this, new SyncNoResponseListener(this));
		}
	}
	
	void handleUpdateResponse(ApiResponse response) {
		
		JSONObject json = response.json;
		
		if (json != null) {
			try {
				int status = json.getInt("status");
				
				if (status == HttpsURLConnection.HTTP_OK) {
					// On success the PIN status is set to "0", the PIN is marked created and the
					// session no longer requires a PIN, all before the post-save step runs.
					AppPrefs.setPinStatus(this, "0");
					AppPrefs.setPinCreated(this, true);
					SessionManager.setPinRequired(false);
					this.startPostSaveThread();
					
				} else {
					dismissSaveDialog();
					DialogUtils.showErrorDialog(this, new UpdateErrorListener(this));
				}
			} catch (JSONException e) {
				dismissSaveDialog();
				DialogUtils.showErrorDialog(this, new UpdateParseErrorListener(this));
			}
		} else {
			dismissSaveDialog();
			DialogUtils.showErrorDialog(this, new UpdateNoResponseListener(this));
		}
	}
	
	private void startPostSaveThread() {
		
		Thread thread = new Thread(new PostSaveRunnable(this));
		thread.start();
	}
	
	void handleSessionResponse(ApiResponse response) {
		
		JSONObject json = response.json;
		
		if (json != null) {
			try {
				int status = json.getInt("status");
				
				if (status == HttpsURLConnection.HTTP_OK) {
					JSONObject data = (JSONObject) json.opt("data");
					// The ppsessiondata string is saved as the session token before the success
					// step runs.
					AppPrefs.setSessionToken(this, data.getString("ppsessiondata"));
					this.showSuccessAndProceed();
				} else {
					dismissSaveDialog();
					DialogUtils.showErrorDialog(this, new SessionErrorListener(this));
				}
			} catch (JSONException e) {
				dismissSaveDialog();
				DialogUtils.showErrorDialog(this, new SessionParseErrorListener(this));
			}
		} else {
			dismissSaveDialog();
			DialogUtils.showErrorDialog(this, new SessionNoResponseListener(this));
		}
		
	}
	
	private void showSuccessAndProceed() {
		
		String title;
		String str;
		
		// Title and message follow the live SessionManager flag, while the redirect below uses the
		// resetMode field captured in onCreate.
		if (SessionManager.isPinReset()) {
			title = Strings.getString(R.string.cpw_success_title);
			str = Strings.getString(R.string.cpw_success_message);
		} else {
			title = Strings.getString(R.string.cpw_account_created_title);
			str = Strings.getString(R.string.cpw_account_created_message);
		}
		// Only a new account (not a reset) with zone-cash signup at signup level 1 skips the
		// dialog and opens the profile screen, passing whitelabelsignupzonecash = 1.
		if (!resetMode && accountInfo.isZoneCashSignup() && accountInfo.getSignupLevel() == 1) {
			Bundle bundle = new Bundle();
			bundle.putInt("whitelabelsignupzonecash", 1);
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
			this.finish();
		} else {

			DialogUtils.showDialog(this, title, str, false, new SuccessListener(this));
		}
	}
	
	@Override
	public void clearDialogs() {
		// After the references are dropped, later dismissSaveDialog calls do nothing because of
		// its null check.
		syncDialog = null;
		saveDialog = null;
	}
}
