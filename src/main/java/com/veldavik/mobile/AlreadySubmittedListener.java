package com.veldavik.mobile;

/**
 * The server refused the dispute: the dialog closes and the form stays.
 */
class AlreadySubmittedListener implements Runnable {

	private final ParkerDisputeActivity activity;

	AlreadySubmittedListener(ParkerDisputeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	}
}
