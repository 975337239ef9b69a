package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Loads the history of the offer (off the UI thread).
 */
class HistoryLoadRunnable implements Runnable {

	private final ZoneCashHistoryActivity activity;

	HistoryLoadRunnable(ZoneCashHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.onHistoryResponse(ApiClient.getZoneCashHistory(activity.offerId));
	}
}
