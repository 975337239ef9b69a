package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Loads the zone cash offers the operator sells (off the UI thread).
 */
class ZoneCashOffersLoadTask implements Runnable {

	private final ZoneCashPurchaseActivity activity;
	private final String userId;

	ZoneCashOffersLoadTask(ZoneCashPurchaseActivity activity, String userId) {
		this.activity = activity;
		this.userId = userId;
	}

	@Override
	public void run() {
		activity.onResponse(ApiClient.getZoneCashOffers(userId));
	}
}
