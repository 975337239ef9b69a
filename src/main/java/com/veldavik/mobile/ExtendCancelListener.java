package com.veldavik.mobile;

/**
 * The extension shown is declined: nothing is paid, and the payment worked out for it stays for
 * the next confirmation.
 */
class ExtendCancelListener implements ConfirmDeclineListener {

	ExtendCancelListener(ZoneCashActivity activity) {
	}

	@Override
	public void onDecline() {
	}
}
