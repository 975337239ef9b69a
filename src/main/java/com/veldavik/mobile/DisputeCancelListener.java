package com.veldavik.mobile;

/**
 * The dispute is sent and the parker stays on the form (to dispute another ticket).
 */
class DisputeCancelListener implements Runnable {

	private final ParkerDisputeActivity activity;

	DisputeCancelListener(ParkerDisputeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	}
}
