package com.veldavik.mobile;

/**
 * Paying with zone cash is declined: the payment worked out is dropped.
 */
class ParkingCancelListener implements ConfirmDeclineListener {

	private final ZoneCashActivity activity;

	ParkingCancelListener(ZoneCashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDecline() {
		activity.rateLoader.reset();
	}
}
