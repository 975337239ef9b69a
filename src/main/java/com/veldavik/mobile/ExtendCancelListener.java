package com.veldavik.mobile;

/**
 * The extension shown is declined: the payment worked out for it is dropped.
 */
class ExtendCancelListener implements ConfirmDeclineListener {

	private final ZoneCashActivity activity;

	ExtendCancelListener(ZoneCashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDecline() {
		activity.rateLoader.reset();
	}
}
