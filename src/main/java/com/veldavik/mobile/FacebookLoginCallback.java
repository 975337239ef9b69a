package com.veldavik.mobile;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Once the Facebook session is open, the user's Facebook profile is fetched; a closed session ends
 * the wait.
 */
class FacebookLoginCallback implements Session.StatusCallback {

	private final LoginMethodActivity activity;

	FacebookLoginCallback(LoginMethodActivity activity) {
		this.activity = activity;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (session.isOpened())
			activity.fetchProfile();
		else if (state.isClosed())
			activity.dismissProgress();
	}
}
