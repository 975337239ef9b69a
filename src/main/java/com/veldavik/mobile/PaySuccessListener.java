package com.veldavik.mobile;

/**
 * The ticket is paid and the parker goes back to the history.
 */
class PaySuccessListener implements Runnable {

	private final PayTicketActivity activity;

	PaySuccessListener(PayTicketActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.onNavigateBack();
	}
}
