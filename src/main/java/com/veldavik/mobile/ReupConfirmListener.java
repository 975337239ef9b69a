package com.veldavik.mobile;

/**
 * Renewing the zone cash held is confirmed: it is bought again.
 */
class ReupConfirmListener implements Runnable {

	private final ZoneCashActivity activity;
	private final String offerId;

	ReupConfirmListener(ZoneCashActivity activity, String offerId) {
		this.activity = activity;
		this.offerId = offerId;
	}

	@Override
	public void run() {
		activity.saveSelectedOffer(offerId);
	}
}
