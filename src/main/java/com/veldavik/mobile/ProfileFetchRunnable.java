package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Fetches the parker's profile off the UI thread; the profile screen reads the answer.
 */
class ProfileFetchRunnable implements Runnable {

	private final ProfileActivity activity;

	ProfileFetchRunnable(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handleFetchResponse(ApiClient.getProfile());
	}
}
