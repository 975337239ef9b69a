package com.veldavik.mobile;

/**
 * The server refused the payment: the dialog closes and the screen stays.
 */
class PayErrorListener implements Runnable {

	private final PayTicketActivity activity;

	PayErrorListener(PayTicketActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	}
}
