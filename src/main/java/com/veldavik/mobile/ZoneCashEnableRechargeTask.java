/*
 * Background task that asks the server to turn an offer's auto-recharge on at a given amount and
 * passes the answer to the list screen's onSaveResponse from the worker thread.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Turns the offer's auto-recharge on at the amount (off the UI thread).
 */
class ZoneCashEnableRechargeTask implements Runnable {

	private final ZoneCashListActivity activity;
	private final String sessionId;
	private final String offerId;
	private final String renew;
	private final int amount;

	ZoneCashEnableRechargeTask(ZoneCashListActivity activity, String sessionId, String offerId, String renew,
			int amount) {
		this.activity = activity;
		this.sessionId = sessionId;
		this.offerId = offerId;
		this.renew = renew;
		this.amount = amount;
	}

	@Override
	public void run() {
		// Same call as the disable task, except that the chosen amount replaces its 0.
		activity.onSaveResponse(ApiClient.setAutoRecharge(sessionId, offerId, renew, amount));
	}
}
