package com.veldavik.mobile;

/**
 * The answer to the Facebook login could not be read: the wait ends and the methods stay on
 * screen.
 */
class ProfileErrorDialogListener implements Runnable {

	private final LoginMethodActivity activity;

	ProfileErrorDialogListener(LoginMethodActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.dismissProgress();
	}
}
