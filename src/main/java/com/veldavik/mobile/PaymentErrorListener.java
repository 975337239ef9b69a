package com.veldavik.mobile;

/**
 * The ticket could not be looked up: the dialog closes and the citation number can be corrected.
 */
class PaymentErrorListener implements Runnable {

	private final PayTicketActivity activity;

	PaymentErrorListener(PayTicketActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	}
}
