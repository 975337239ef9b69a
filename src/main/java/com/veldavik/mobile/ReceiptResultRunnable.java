package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiResponse;

/**
 * Shows the answer to the receipt request (on the UI thread).
 */
class ReceiptResultRunnable implements Runnable {

	private final ParkerHistoryActivity activity;
	private final ApiResponse result;

	ReceiptResultRunnable(ParkerHistoryActivity activity, ApiResponse result) {
		this.activity = activity;
		this.result = result;
	}

	@Override
	public void run() {
		activity.handleReceiptResult(result);
	}
}
