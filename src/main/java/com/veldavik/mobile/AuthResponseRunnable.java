package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiResponse;

/**
 * The Facebook link is saved: the saving dialog closes and the screen gets the answer.
 */
class AuthResponseRunnable implements Runnable {

	private final LoginActivity activity;
	private final ApiResponse response;

	AuthResponseRunnable(LoginActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity.savingDialog != null && activity.savingDialog.isShowing())
			activity.savingDialog.dismiss();
		activity.onAuthResponse(response);
	}
}
