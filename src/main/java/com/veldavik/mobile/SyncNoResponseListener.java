package com.veldavik.mobile;

/**
 * No answer to opening the account: the PIN fields are emptied to try again.
 */
class SyncNoResponseListener implements Runnable {

	private final CreatePinActivity activity;

	SyncNoResponseListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.clearPinFields();
	}
}
