package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Asks the server to email the receipt of the selected parking (off the UI thread).
 */
class SendReceiptRunnable implements Runnable {

	private final ParkerHistoryActivity activity;

	SendReceiptRunnable(ParkerHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.receiveReceiptResult(ApiClient.emailReceipt(activity.selectedEntry.getParkerEntryId()));
	}
}
