package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;

/**
 * Logs in with the stored phone id and the entered PIN, then hands the answer to the screen on the
 * UI thread.
 */
class LoginRequestRunnable implements Runnable {

	private final LoginActivity activity;

	LoginRequestRunnable(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.login(AppPrefs.getPhoneId(activity),
				activity.pinTextBox.getText().toString(), false);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.onLoginResponse(response);
			}
		});
	}
}
