package com.veldavik.mobile;

/**
 * The PIN is not four digits: both fields are emptied to enter it again.
 */
class NoPinListener implements Runnable {

	private final CreatePinActivity activity;

	NoPinListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.clearPinFields();
	}
}
