package com.veldavik.mobile;

/**
 * The user confirmed the phone number: the verification code is sent.
 */
class ConfirmClickListener implements ConfirmAcceptListener {

	private final MobileVerificationActivity activity;

	ConfirmClickListener(MobileVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAccept() {
		activity.sendVerificationCode();
	}
}
