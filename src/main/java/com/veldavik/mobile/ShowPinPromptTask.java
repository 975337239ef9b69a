package com.veldavik.mobile;

/**
 * The phone number has an account: its details are loaded and the user goes on to enter the PIN.
 */
class ShowPinPromptTask implements Runnable {

	private final MobileVerificationActivity activity;

	ShowPinPromptTask(MobileVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.dismissProgress();
		activity.loadAccountDetails();
	}
}
