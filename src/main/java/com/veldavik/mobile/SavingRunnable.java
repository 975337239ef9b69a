package com.veldavik.mobile;

import com.facebook.Session;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;

/**
 * Links the open Facebook session to the account of the user's session, then hands the answer to
 * the screen.
 */
class SavingRunnable implements Runnable {

	private final LoginActivity activity;

	SavingRunnable(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ApiResponse response = ApiClient.facebookLogin(Session.getActiveSession().getAccessToken(), null, null,
				AppPrefs.getSessionToken(activity));
		activity.handleAuthResponse(response);
	}
}
