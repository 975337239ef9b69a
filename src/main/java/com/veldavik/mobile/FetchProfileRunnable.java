package com.veldavik.mobile;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

/**
 * Fetches the user's Facebook profile, then logs in with it at the server.
 */
class FetchProfileRunnable implements Runnable {

	private final LoginMethodActivity activity;

	FetchProfileRunnable(LoginMethodActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Response response = Request.newMeRequest(Session.getActiveSession(), null).executeAndWait();
		activity.user = response.getGraphObjectAs(GraphUser.class);
		activity.sendFacebookLogin();
	}
}
