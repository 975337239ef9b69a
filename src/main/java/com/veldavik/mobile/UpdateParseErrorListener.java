package com.veldavik.mobile;

/**
 * The answer to the new PIN could not be read: the PIN fields are emptied to try again.
 */
class UpdateParseErrorListener implements Runnable {

	private final CreatePinActivity activity;

	UpdateParseErrorListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.clearPinFields();
	}
}
