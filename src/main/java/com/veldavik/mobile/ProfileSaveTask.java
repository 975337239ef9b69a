/*
 * Fetches the Facebook user for the active session, keeps it on the preview screen, then sends the
 * session's token, the user's id and email, and the stored session token to the server's Facebook
 * login.
 */
package com.veldavik.mobile;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;

/**
 * Links the open Facebook login to the signed-in parker's account (off the UI thread).
 */
class ProfileSaveTask implements Runnable {

	private final ProfilePreviewActivity activity;

	ProfileSaveTask(ProfilePreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Session session = Session.getActiveSession();
		// executeAndWait blocks until Facebook answers.
		Response response = Request.newMeRequest(session, null).executeAndWait();
		// When no user object comes back, id and email go to the server as null.
		activity.user = response.getGraphObjectAs(GraphUser.class);
		activity.postResult(ApiClient.facebookLogin(session.getAccessToken(),
				activity.user == null ? null : activity.user.getId(),
				activity.user == null ? null : (String) activity.user.getProperty("email"),
				AppPrefs.getSessionToken(activity)));
	}
}
