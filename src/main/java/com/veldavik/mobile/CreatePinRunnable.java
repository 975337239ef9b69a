package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;

/**
 * Opens the verified contact's account with the PIN, then hands the answer to the screen on the UI
 * thread.
 */
class CreatePinRunnable implements Runnable {

	private final CreatePinActivity activity;

	CreatePinRunnable(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.createPin(activity.pinTextBox.getText().toString());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.handleCreateResponse(response);
			}
		});
	}
}
