package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;

/**
 * The parker accepts the amount due: the ticket is paid (off the UI thread) and the answer shown
 * on the UI thread.
 */
class ConfirmationOkListener implements ConfirmAcceptListener, Runnable {

	private final PayTicketActivity activity;

	ConfirmationOkListener(PayTicketActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAccept() {
		if (activity.progressDialog != null)
			activity.progressDialog.show();
		new Thread(this).start();
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.payTicket(activity.parkerEntryId, activity.citationNumber);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.handlePayResult(response);
			}
		});
	}
}
