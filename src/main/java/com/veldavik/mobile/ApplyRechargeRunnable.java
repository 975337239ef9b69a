/*
 * Sends the offer's auto-recharge setting with the chosen amount to the server, then hands the
 * server's answer to the zone cash screen's onOfferResponse. It differs from ApplyOfferRunnable
 * only in passing the amount instead of 0.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Turns the offer's auto-recharge on at the amount (off the UI thread).
 */
class ApplyRechargeRunnable implements Runnable {

	private final ZoneCashActivity activity;
	private final String sessionToken;
	private final String offerId;
	private final String autoRecharge;
	private final int amount;

	ApplyRechargeRunnable(ZoneCashActivity activity, String sessionToken, String offerId, String autoRecharge,
			int amount) {
		this.activity = activity;
		this.sessionToken = sessionToken;
		this.offerId = offerId;
		this.autoRecharge = autoRecharge;
		this.amount = amount;
	}

	@Override
	public void run() {
		// The amount goes to the server as given; nothing here checks it.
		activity.onOfferResponse(ApiClient.setAutoRecharge(sessionToken, offerId, autoRecharge, amount));
	}
}
