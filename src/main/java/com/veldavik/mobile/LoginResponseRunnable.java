package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiResponse;

/**
 * Hands the answer to the Facebook login to the screen.
 */
class LoginResponseRunnable implements Runnable {

	private final LoginMethodActivity activity;
	private final ApiResponse response;

	LoginResponseRunnable(LoginMethodActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		activity.dismissProgress();
		activity.handleLoginResponse(response);
	}
}
