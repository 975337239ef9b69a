package com.veldavik.mobile;

/**
 * The account details could not be read: back to the login methods.
 */
class DetailsErrorListener implements Runnable {

	private final MobileVerificationActivity activity;

	DetailsErrorListener(MobileVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.onNavigateBack();
	}
}
