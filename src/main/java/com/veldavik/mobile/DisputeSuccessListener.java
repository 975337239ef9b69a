package com.veldavik.mobile;

/**
 * The dispute is sent and the parker goes back to the history.
 */
class DisputeSuccessListener implements Runnable {

	private final ParkerDisputeActivity activity;

	DisputeSuccessListener(ParkerDisputeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.onNavigateBack();
	}
}
