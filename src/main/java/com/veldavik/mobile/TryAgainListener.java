package com.veldavik.mobile;

/**
 * The two PINs differ: both fields are emptied to enter it again.
 */
class TryAgainListener implements Runnable {

	private final CreatePinActivity activity;

	TryAgainListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.clearPinFields();
	}
}
