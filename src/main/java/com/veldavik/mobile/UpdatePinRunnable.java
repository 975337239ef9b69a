package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;

/**
 * Gives the stored phone id's account the new PIN, then hands the answer to the screen on the UI
 * thread.
 */
class UpdatePinRunnable implements Runnable {

	private final CreatePinActivity activity;

	UpdatePinRunnable(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.updatePin(AppPrefs.getPhoneId(activity),
				activity.pinTextBox.getText().toString());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.handleUpdateResponse(response);
			}
		});
	}
}
