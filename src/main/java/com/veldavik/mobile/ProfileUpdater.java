/*
 * Fills the profile preview's name and email views with fetched values, then drops the fetch
 * dialog; because it touches views, it belongs on the UI thread.
 */
package com.veldavik.mobile;

/**
 * Shows the profile fetched on the profile preview.
 */
class ProfileUpdater implements Runnable {

	private final ProfilePreviewActivity activity;
	private final String firstName;
	private final String lastName;
	private final String email;

	ProfileUpdater(ProfilePreviewActivity activity, String firstName, String lastName, String email) {
		this.activity = activity;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	@Override
	public void run() {
		activity.firstNameView.setText(firstName);
		activity.lastNameView.setText(lastName);
		activity.emailView.setText(email);
		// Dismissed only after all three views hold their values.
		activity.dismissFetchDialog();
	}
}
