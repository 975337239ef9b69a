package com.veldavik.mobile;

/**
 * No answer to the account load: it is tried again.
 */
class RetryLoadListener implements Runnable {

	private final MobileVerificationActivity activity;

	RetryLoadListener(MobileVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.loadAccountDetails();
	}
}
