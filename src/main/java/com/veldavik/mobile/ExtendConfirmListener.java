package com.veldavik.mobile;

/**
 * The extension shown is confirmed: it is paid.
 */
class ExtendConfirmListener implements ConfirmAcceptListener {

	private final ZoneCashActivity activity;

	ExtendConfirmListener(ZoneCashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAccept() {
		activity.confirmParkingStart();
	}
}
