package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;

/**
 * After the PIN is saved: logs in with it (a new PIN starts the failed-login count again), then
 * hands the answer to the screen on the UI thread.
 */
class PostSaveRunnable implements Runnable {

	private final CreatePinActivity activity;

	PostSaveRunnable(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AppPrefs.setLoginAttempts(activity, "0");
		final ApiResponse response = ApiClient.login(AppPrefs.getPhoneId(activity),
				activity.pinTextBox.getText().toString(), true);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.handleSessionResponse(response);
			}
		});
	}
}
