package com.veldavik.mobile;

/**
 * The parker confirms: the selected parking is cancelled.
 */
class CancelSessionConfirmListener implements Runnable {

	private final ParkerHistoryActivity activity;

	CancelSessionConfirmListener(ParkerHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.cancelParking();
	}
}
