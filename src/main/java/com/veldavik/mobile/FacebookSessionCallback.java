package com.veldavik.mobile;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Once the Facebook session opened on the login screen, it is linked to the user's account.
 */
class FacebookSessionCallback implements Session.StatusCallback {

	private final LoginActivity activity;

	FacebookSessionCallback(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (session.isOpened())
			activity.startSaving();
	}
}
