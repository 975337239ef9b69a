package com.veldavik.mobile;

/**
 * No answer to the new PIN: the PIN fields are emptied to try again.
 */
class UpdateNoResponseListener implements Runnable {

	private final CreatePinActivity activity;

	UpdateNoResponseListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.clearPinFields();
	}
}
