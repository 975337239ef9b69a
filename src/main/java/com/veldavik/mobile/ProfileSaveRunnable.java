package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;

/**
 * Saves the parker's name and email off the UI thread; the profile screen handles the answer on
 * the UI thread.
 */
class ProfileSaveRunnable implements Runnable {

	private final ProfileActivity activity;
	private final String firstName;
	private final String lastName;
	private final String email;

	ProfileSaveRunnable(ProfileActivity activity, String firstName, String lastName, String email) {
		this.activity = activity;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.saveProfile(firstName, lastName, email);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.handleSaveResponse(response);
			}
		});
	}
}
