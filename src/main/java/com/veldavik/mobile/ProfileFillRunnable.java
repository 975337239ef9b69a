package com.veldavik.mobile;

/**
 * Puts the fetched name and email into the profile screen's fields (on the UI thread) and drops
 * the fetching dialog.
 */
class ProfileFillRunnable implements Runnable {

	private final ProfileActivity activity;
	private final String firstName;
	private final String lastName;
	private final String email;

	ProfileFillRunnable(ProfileActivity activity, String firstName, String lastName, String email) {
		this.activity = activity;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	@Override
	public void run() {
		activity.firstNameText.setText(firstName);
		activity.lastNameText.setText(lastName);
		activity.emailText.setText(email);
		activity.hideFetchDialog();
	}
}
