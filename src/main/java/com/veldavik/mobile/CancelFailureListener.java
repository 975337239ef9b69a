package com.veldavik.mobile;

/**
 * The server did not cancel the parking: the dialog closes and the parking stays as it was.
 */
class CancelFailureListener implements Runnable {

	private final ParkerHistoryActivity activity;

	CancelFailureListener(ParkerHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	}
}
