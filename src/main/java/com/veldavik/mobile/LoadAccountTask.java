package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;

/**
 * Loads the account's status from the server, then hands the answer to the screen on the UI
 * thread.
 */
class LoadAccountTask implements Runnable {

	private final MobileVerificationActivity activity;

	LoadAccountTask(MobileVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.getParkerStatus();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.handleDetailsResponse(response);
			}
		});
	}
}
