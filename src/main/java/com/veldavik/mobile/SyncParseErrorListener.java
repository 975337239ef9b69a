package com.veldavik.mobile;

/**
 * The answer to opening the account could not be read: the PIN fields are emptied to try again.
 */
class SyncParseErrorListener implements Runnable {

	private final CreatePinActivity activity;

	SyncParseErrorListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.clearPinFields();
	}
}
