package com.veldavik.mobile;

/**
 * The email address was not right: the field is emptied for another.
 */
class CancelListener implements Runnable {

	private final EmailVerificationActivity activity;

	CancelListener(EmailVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.clearAndFocusEmail();
	}
}
