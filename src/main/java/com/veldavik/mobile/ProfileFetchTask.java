package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Fetches the parker's profile for the profile preview (off the UI thread).
 */
class ProfileFetchTask implements Runnable {

	private final ProfilePreviewActivity activity;

	ProfileFetchTask(ProfilePreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handleProfileResponse(ApiClient.getProfile());
	}
}
