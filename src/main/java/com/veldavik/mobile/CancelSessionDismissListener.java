package com.veldavik.mobile;

/**
 * The parker keeps the parking: the dialog closes and its countdown goes on.
 */
class CancelSessionDismissListener implements Runnable {

	private final ParkerHistoryActivity activity;

	CancelSessionDismissListener(ParkerHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	}
}
