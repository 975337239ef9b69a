package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;

/**
 * Looks the phone number up at the server, then hands the answer to the screen on the UI thread.
 */
class RequestVerificationTask implements Runnable {

	private final MobileVerificationActivity activity;
	private final String phone;

	RequestVerificationTask(MobileVerificationActivity activity, String phone) {
		this.activity = activity;
		this.phone = phone;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.lookupPhone(phone);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.handleLookupResponse(response);
			}
		});
	}
}
