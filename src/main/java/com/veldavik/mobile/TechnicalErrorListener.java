package com.veldavik.mobile;

/**
 * The cancel answer could not be read: the dialog closes.
 */
class TechnicalErrorListener implements Runnable {

	private final ParkerHistoryActivity activity;

	TechnicalErrorListener(ParkerHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
	}
}
