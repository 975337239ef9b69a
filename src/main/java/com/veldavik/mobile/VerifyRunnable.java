package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.net.ContactMethod;
import com.veldavik.mobile.util.SessionManager;

/**
 * Asks the server to email the verification code to the entered address, then hands the answer to
 * the screen on the UI thread.
 */
class VerifyRunnable implements Runnable {

	private final EmailVerificationActivity activity;

	VerifyRunnable(EmailVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		String email = activity.emailField.getText().toString();
		SessionManager.setContactMethod(ContactMethod.EMAIL);
		SessionManager.setEmailAddress(email);
		final ApiResponse response = ApiClient.sendVerificationEmail(email);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.progressDialog != null && activity.progressDialog.isShowing())
					activity.progressDialog.dismiss();
				activity.handleResponse(response);
			}
		});
	}
}
