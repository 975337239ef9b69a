package com.veldavik.mobile;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppPrefs;

/**
 * Logs in at the server with the Facebook session and profile, keeps the session and the Facebook
 * login, and hands the answer to the screen.
 */
class FacebookLoginRunnable implements Runnable {

	private final LoginMethodActivity activity;

	FacebookLoginRunnable(LoginMethodActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		String accessToken = Session.getActiveSession().getAccessToken();
		GraphUser user = activity.user;
		ApiResponse response = ApiClient.facebookLogin(accessToken, user == null ? null : user.getId(),
				user == null ? null : (String) user.getProperty("email"), null);
		if (response.json != null && response.json.optInt("status") == 200) {
			AppPrefs.setFacebookSession(activity, accessToken);
			AppPrefs.setSessionToken(activity, response.json.optJSONObject("data").optString("ppsessiondata"));
		}
		activity.onLoginResponse(response);
	}
}
