/*
 * Collects a citation number, comments and, when preferences hold no email address, an email, then
 * submits a ticket dispute on a background thread. initViews reads the entry id from the launching
 * intent, sets hints, builds the progress dialog and caches the email flag that decides the email
 * row's visibility; onSendButtonClick validates against that same cached flag. handleDisputeResult
 * closes the progress dialog, shows a success, already-submitted or error dialog, and on success
 * saves the server's email flag to preferences.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkerDisputeActivity extends BaseActivity {
	
	private ProgressDialog progressDialog;
	
	/**
	 * Entry id taken from the intent extra "parkerentryid"; stays null when the extra is absent.
	 */
	String parkerEntryId;
	
	private LinearLayout emailLayout;
	
	private EditText emailField;
	private EditText citationField;
	private EditText commentsField;
	/**
	 * Read once in initViews and reused at submit time, so an address saved elsewhere while this
	 * screen is open is not seen here.
	 */
	private Boolean hasEmailAddress;
	
	/*****************************
	 * Lifecycle methods
	 *****************************/
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The layout must be set before setupUI and initViews, since both look up views in it.
	    setContentView(R.layout.activity_parker_dispute);
	    setupUI(findViewById(R.id.parent));
	    initViews();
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
	public void onNavigateNext() {}
	
	
	/*****************************
	 * Handlers
	 *****************************/
	
	public void onBackButtonClick(View v) {
		onNavigateBack();
	}
	
	/******************************
	 * Interface methods
	 ******************************/

	/**
	 * Initializes the screen elements
	 */
	private void initViews() {
		Bundle args = getIntent().getExtras();
		if (args != null && args.containsKey("parkerentryid")) {
			parkerEntryId = args.getString("parkerentryid");
		}
		
		emailLayout = (LinearLayout) findViewById(R.id.emailView);
		
		emailField = (EditText) findViewById(R.id.emailTextBox);
		citationField = (EditText) findViewById(R.id.citationNumberTextBox);
		commentsField = (EditText) findViewById(R.id.commentsTextBox);
		
		emailField.setHint(Strings.get(R.string.pd_email_empty_text));
		citationField.setHint(Strings.get(R.string.pd_ticket_hint));
		commentsField.setHint(Strings.get(R.string.pd_parker_comment_hint));
				
		//setup the progress dialog
		progressDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.pd_send_progress_message) + "...");
		
		hasEmailAddress = AppPrefs.hasEmailAddress(this);
		// Hides the email row when an address is on file; onSendButtonClick then skips the
		// empty-email check.
		if (hasEmailAddress) {
			emailLayout.setVisibility(View.GONE);
		} else {
			emailLayout.setVisibility(View.VISIBLE);
		}
		
		Button submitButton = (Button) findViewById(R.id.submit_dispute_btn);
		submitButton.setText(Strings.get(R.string.pd_dispute_submit_button));
	}
	
	public void onSendButtonClick(View v) {
		String emailAddress = emailField.getText().toString();
		String citationNumber = citationField.getText().toString();
		String message = commentsField.getText().toString();
		Boolean errors = false;
		
		// The citation number is always required; an empty email counts as an error only when
		// hasEmailAddress is false.
		if (citationNumber.length() <= 0) {
			errors = true;
		} else {
			if (!hasEmailAddress && (emailAddress.length() <= 0)) {
				errors = true;
			}
		}
		
		Log.i("LOG", "emailaddress = "+emailAddress);
		
		if (errors) {
			DialogUtils.showToast(this, Strings.get(R.string.pd_no_data), Toast.LENGTH_SHORT);
		} else {
			// The dialog is shown before the thread starts, and handleDisputeResult is what
			// dismisses it.
			progressDialog.show();
			Thread thread = new Thread(new DisputeSubmitRunnable(this, emailAddress, citationNumber, message));
			thread.start();
		}
	}
	
	/**
	 * Receives the result from the dispute request and displays success or error as necessary
	 * @param result - {@code ApiResponse} containing the result from the server
	 */
	protected void handleDisputeResult(ApiResponse result) {
		// The null check covers clearDialogs having dropped the dialog; any exception from
		// dismissing is swallowed so the reply is still handled.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {}
		
		JSONObject response = result.json;
		if (response != null) {
			try {
				if (response.getInt("status") == 200) {
					// The data field holds a JSON string, so it is parsed a second time; a missing
					// key or bad text lands in the JSONException branch.
					JSONObject data = new JSONObject(response.getString("data"));
					AppPrefs.setHasEmailAddress(this, Boolean.valueOf(data.getBoolean("hasemailaddress")));
					DialogUtils.showOptionDialog(this, Strings.get(R.string.ph_dispute_ticket_title), Strings.get(R.string.ph_dispute_ticket_message), true, new DisputeSuccessListener(this), new DisputeCancelListener(this));
				} else {
					// Any non-200 status is shown as an already-submitted dispute, whatever the
					// actual error.
					DialogUtils.showActionDialog(this, Strings.get(R.string.ph_dispute_already_submitted_title), Strings.get(R.string.ph_dispute_already_submitted_message), true, new AlreadySubmittedListener(this));
				}
			} catch (JSONException ex) {
				DialogUtils.showErrorDialog(this);
			}
		} else {
			DialogUtils.showErrorDialog(this);
		}
	}
	
	/*******************
	 * Helper Methods
	 *-----------------
	 ******************/

	@Override
	public void clearDialogs() {
		progressDialog = null;
	}
}
