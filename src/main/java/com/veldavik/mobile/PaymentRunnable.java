package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;

/**
 * Looks up the ticket with the citation number entered (off the UI thread), then shows the amount
 * due or the error on the UI thread.
 */
class PaymentRunnable implements Runnable {

	private final PayTicketActivity activity;

	PaymentRunnable(PayTicketActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.lookupTicket(activity.parkerEntryId, activity.citationNumber);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.handlePaymentResult(response);
			}
		});
	}
}
