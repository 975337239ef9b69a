/*
 * Sends the offer's auto-recharge setting to the server with an amount of 0, then hands the
 * server's answer straight to the zone cash screen's onOfferResponse.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Turns the offer's auto-recharge off (off the UI thread).
 */
class ApplyOfferRunnable implements Runnable {

	private final ZoneCashActivity activity;
	private final String sessionToken;
	private final String offerId;
	private final String autoRecharge;

	ApplyOfferRunnable(ZoneCashActivity activity, String sessionToken, String offerId, String autoRecharge) {
		this.activity = activity;
		this.sessionToken = sessionToken;
		this.offerId = offerId;
		this.autoRecharge = autoRecharge;
	}

	@Override
	public void run() {
		// onOfferResponse runs on the thread that runs this task, so when the task is started on a
		// worker thread, that method is reached off the UI thread.
		activity.onOfferResponse(ApiClient.setAutoRecharge(sessionToken, offerId, autoRecharge, 0));
	}
}
