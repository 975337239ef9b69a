package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.SessionManager;

/**
 * Asks the server to send the verification code to the phone number, by the chosen contact method,
 * then hands the answer to the screen on the UI thread.
 */
class SendCodeTask implements Runnable {

	private final MobileVerificationActivity activity;

	SendCodeTask(MobileVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		String phone = activity.getPhoneDigits().toString();
		SessionManager.setPhoneNumber(phone);
		final ApiResponse response = ApiClient.sendVerificationCode(activity.selectedPhone, phone,
				SessionManager.getContactMethod());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.dismissProgress();
				activity.handleVerifyResponse(response);
			}
		});
	}
}
