/*
 * Collects an email address for sign-up, checks it, asks the user to confirm it and then requests
 * a verification code on a background thread. validateEmail shows an error dialog for empty or
 * malformed input. confirmEmail resets the verified flag and shows a confirm dialog whose confirm
 * and cancel listeners receive this activity. handleResponse moves on to CodeVerificationActivity
 * only when the status is 200, and shows a generic error dialog in every other case.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailVerificationActivity extends BaseActivity {

	EditText emailField;
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_verification);
		setupUI(findViewById(R.id.parent));
		initViews();
	}

	/**
	 * Initializes object references
	 */
	private void initViews() {
		emailField = (EditText) findViewById(R.id.emailTextBox);
		// Not cancelable, so the user cannot dismiss it while the code request is running.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The progress message is a template filled with the company name, followed by "...".
		String message = String.format(
				"" + getString(R.string.mvw_progress_message),
				getString(R.string.company_name)) + "...";
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log("Emailverification destroyed");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Return to LoginMethod Activity
	 */
	@Override
	public void onNavigateBack() {
		// Returns to the login method screen with isSignUp and isBack both true.
		Intent intent = new Intent(this, LoginMethodActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isSignUp", true);
		bundle.putBoolean("isBack", true);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Loads CodeVerification Activity
	 */
	@Override
	public void onNavigateNext() {
		// isEmail is set to true for the code verification screen.
		Intent intent = new Intent(this, CodeVerificationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isEmail", true);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Validates the entered email and asks the user to confirm it
	 */
	public void onSendButtonClick(View view) {
		if (validateEmail()) {
			confirmEmail();
		}
	}

	/**
	 * Checks email against RegEx before allowing submission
	 * 
	 * @return true if the email is not empty and well formed
	 */
	private boolean validateEmail() {
		boolean result = true;
		String errorTitle = "";
		String errorMessage = "";

		// empty email check
		if (emailField.getText().length() == 0) {
			errorTitle = getString(R.string.evw_empty_email_title);
			errorMessage = getString(R.string.evw_empty_email);
			result = false;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
			errorTitle = getString(R.string.evw_invalid_format_title);
			errorMessage = getString(R.string.evw_invalid_format);
			result = false;
		}
		if (!result) {
			showError(errorTitle, errorMessage);
		}

		return result;
	}

	/**
	 * Asks the user to confirm that the entered email address is correct
	 */
	private void confirmEmail() {
		final String empty = "";
		final String userEmail = emailField.getText().toString();
		// Verification is marked false before the user confirms a new address.
		AppPrefs.setVerified(this, false);
		// The message reads: the confirmation text, a blank line, the address, another blank line,
		// then the "is this correct" question.
		final String newline = System.getProperty("line.separator");

		String confirmationMessage = empty
				+ getString(R.string.evw_confirmation_message);
		confirmationMessage += newline + newline;
		confirmationMessage += userEmail;
		confirmationMessage += newline + newline;
		confirmationMessage += getString(R.string.evw_confirmation_message_is_correct);

		String confirmationTitle = getString(R.string.evw_confirmation_title);

		DialogUtils
				.showConfirmDialog(this,
						android.R.drawable.sym_call_outgoing,
						confirmationTitle,
						confirmationMessage,
						false,
						new ConfirmListener(this),
						new CancelListener(this));

	}

	/**
	 * Requests the verification code on a background thread
	 */
	final void sendVerification() {
		// The dialog is shown right after the thread starts, while the request runs off the UI
		// thread.
		Thread t = new Thread(new VerifyRunnable(this));
		t.start();
		progressDialog.show();
	}

	void handleResponse(ApiResponse result) {
		JSONObject response = result.json;
		// A missing JSON body and a missing or non-integer status both fall through to the same
		// generic error dialog.
		if (response == null) {
			DialogUtils.showErrorDialog(this);

		} else {
			try {
				int status = response.getInt("status");
				switch (status) {
				case 200:
					onNavigateNext();
					break;
				default:
					DialogUtils.showErrorDialog(this);
				}
			} catch (JSONException e) {
				DialogUtils.showErrorDialog(this);
			}
		}
	}

	/**
	 * Clears the field, puts the cursor at the start and asks the keyboard to show so the user can
	 * retype the address.
	 */
	final void clearAndFocusEmail() {
		AppPrefs.setVerified(this, false);
		emailField.requestFocus();
		emailField.setText("");
		emailField.setSelection(0);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
	}

	private void showError(String errorTitle, String errorMessage) {
		DialogUtils
				.showActionDialog(this,
						errorTitle,
						errorMessage,
						false,
						new ErrorListener(this));
	}

	public void onBackButtonClick(View view) {
		onNavigateBack();
	}

	@Override
	public void clearDialogs() {
		progressDialog = null;
	}

}
