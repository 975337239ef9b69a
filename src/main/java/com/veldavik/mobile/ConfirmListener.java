package com.veldavik.mobile;

/**
 * The user confirmed the email address: the verification code is sent.
 */
class ConfirmListener implements Runnable {

	private final EmailVerificationActivity activity;

	ConfirmListener(EmailVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.sendVerification();
	}
}
