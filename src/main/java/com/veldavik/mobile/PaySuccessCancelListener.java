package com.veldavik.mobile;

/**
 * The ticket is paid and the parker stays on the screen (to pay another ticket).
 */
class PaySuccessCancelListener implements Runnable {

	private final PayTicketActivity activity;

	PaySuccessCancelListener(PayTicketActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	}
}
