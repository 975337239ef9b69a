package com.veldavik.mobile;

/**
 * The PIN is saved and the user is logged in: on to the next screen.
 */
class SuccessListener implements Runnable {

	private final CreatePinActivity activity;

	SuccessListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.onNavigateNext();
	}
}
