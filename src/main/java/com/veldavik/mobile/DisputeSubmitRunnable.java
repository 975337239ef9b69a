package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;

/**
 * Sends the dispute of the ticket (off the UI thread), then shows the answer on the UI thread.
 */
class DisputeSubmitRunnable implements Runnable {

	private final ParkerDisputeActivity activity;
	private final String emailAddress;
	private final String citationNumber;
	private final String message;

	DisputeSubmitRunnable(ParkerDisputeActivity activity, String emailAddress, String citationNumber,
			String message) {
		this.activity = activity;
		this.emailAddress = emailAddress;
		this.citationNumber = citationNumber;
		this.message = message;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.disputeTicket(activity.parkerEntryId, citationNumber, emailAddress,
				message);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.handleDisputeResult(response);
			}
		});
	}
}
