package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;

/**
 * Logs in again once the user accepted the server's new terms, then hands the answer to the screen
 * on the UI thread.
 */
class SendLoginRunnable implements Runnable {

	private final LoginActivity activity;

	SendLoginRunnable(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.login(AppPrefs.getPhoneId(activity),
				activity.pinTextBox.getText().toString(), true);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.onResetPinResponse(response);
			}
		});
	}
}
