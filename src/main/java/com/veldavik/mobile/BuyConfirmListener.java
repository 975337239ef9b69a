package com.veldavik.mobile;

/**
 * Buying the zone cash on sale is confirmed.
 */
class BuyConfirmListener implements Runnable {

	private final ZoneCashActivity activity;
	private final String offerId;

	BuyConfirmListener(ZoneCashActivity activity, String offerId) {
		this.activity = activity;
		this.offerId = offerId;
	}

	@Override
	public void run() {
		activity.saveSelectedOffer(offerId);
	}
}
