package com.veldavik.mobile;

/**
 * The phone number was not right: the field is emptied for another.
 */
class CancelClickListener implements ConfirmDeclineListener {

	private final MobileVerificationActivity activity;

	CancelClickListener(MobileVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDecline() {
		activity.resetPhoneInput();
	}
}
