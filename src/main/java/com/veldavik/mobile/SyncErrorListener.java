package com.veldavik.mobile;

/**
 * The server refused to open the account: the PIN fields are emptied to try again.
 */
class SyncErrorListener implements Runnable {

	private final CreatePinActivity activity;

	SyncErrorListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.clearPinFields();
	}
}
