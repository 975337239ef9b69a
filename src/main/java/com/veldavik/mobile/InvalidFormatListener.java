package com.veldavik.mobile;

/**
 * After the phone format error, the field is emptied for another number.
 */
class InvalidFormatListener implements Runnable {

	private final MobileVerificationActivity activity;

	InvalidFormatListener(MobileVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.resetPhoneInput();
	}
}
