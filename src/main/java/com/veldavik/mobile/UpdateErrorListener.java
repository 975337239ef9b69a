package com.veldavik.mobile;

/**
 * The server refused the new PIN: the PIN fields are emptied to try again.
 */
class UpdateErrorListener implements Runnable {

	private final CreatePinActivity activity;

	UpdateErrorListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.clearPinFields();
	}
}
