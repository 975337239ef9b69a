package com.veldavik.mobile;

/**
 * After an empty or malformed email address, the field takes the focus again.
 */
class ErrorListener implements Runnable {

	private final EmailVerificationActivity activity;

	ErrorListener(EmailVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.emailField.requestFocus();
	}
}
