package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Looks up the parker's card on file (off the UI thread).
 */
class CardLookupTask implements Runnable {

	private final PaymentActivity activity;

	CardLookupTask(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handleCardLookup(ApiClient.lookupCard());
	}
}
