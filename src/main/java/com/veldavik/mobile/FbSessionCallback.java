package com.veldavik.mobile;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * The Facebook login of the profile preview: once open, the Facebook account is linked to the
 * parker's; closed without, the spinner goes.
 */
class FbSessionCallback implements Session.StatusCallback {

	private final ProfilePreviewActivity activity;

	FbSessionCallback(ProfilePreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (session.isOpened())
			activity.saveProfile();
		else if (state.isClosed())
			activity.dismissFbDialog();
	}
}
