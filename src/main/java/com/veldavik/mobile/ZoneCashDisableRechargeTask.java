/*
 * Background task that asks the server to turn an offer's auto-recharge off and passes the answer
 * to the list screen's onSaveResponse from the worker thread.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Turns the offer's auto-recharge off (off the UI thread).
 */
class ZoneCashDisableRechargeTask implements Runnable {

	private final ZoneCashListActivity activity;
	private final String sessionId;
	private final String offerId;
	private final String renew;

	ZoneCashDisableRechargeTask(ZoneCashListActivity activity, String sessionId, String offerId, String renew) {
		this.activity = activity;
		this.sessionId = sessionId;
		this.offerId = offerId;
		this.renew = renew;
	}

	@Override
	public void run() {
		// The only difference from the enable task is the amount argument, fixed here at 0.
		activity.onSaveResponse(ApiClient.setAutoRecharge(sessionId, offerId, renew, 0));
	}
}
