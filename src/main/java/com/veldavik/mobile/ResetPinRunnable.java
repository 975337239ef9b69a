package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.Logger;

/**
 * Tells the server that the stored phone id's PIN has to be reset.
 */
class ResetPinRunnable implements Runnable {

	private final LoginActivity activity;

	ResetPinRunnable(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ApiResponse response = ApiClient.resetPin(AppPrefs.getPhoneId(activity));
		Logger.log("reset PIN: " + (response.json == null ? "no answer" : response.json.optInt("status")));
	}
}
