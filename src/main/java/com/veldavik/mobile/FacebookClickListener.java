package com.veldavik.mobile;

import android.view.View;

/**
 * The Facebook button logs in with Facebook.
 */
class FacebookClickListener implements View.OnClickListener {

	private final LoginMethodActivity activity;

	FacebookClickListener(LoginMethodActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.loginWithFacebook();
	}
}
