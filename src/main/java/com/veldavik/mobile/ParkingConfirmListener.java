package com.veldavik.mobile;

/**
 * Paying with zone cash is confirmed: the parking is extended until the end chosen.
 */
class ParkingConfirmListener implements ConfirmAcceptListener {

	private final ZoneCashActivity activity;

	ParkingConfirmListener(ZoneCashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAccept() {
		activity.extendParking(activity.rateLoader.getSelectedDate().toString());
	}
}
