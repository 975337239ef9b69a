package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Asks the server to end the selected parking now (off the UI thread).
 */
class CancelParkingRunnable implements Runnable {

	private final ParkerHistoryActivity activity;

	CancelParkingRunnable(ParkerHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.receiveCancelResult(ApiClient.cancelParking(activity.selectedEntry.getParkerEntryId()));
	}
}
