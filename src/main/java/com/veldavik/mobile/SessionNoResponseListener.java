package com.veldavik.mobile;

/**
 * No answer to the login with the new PIN: the screen closes.
 */
class SessionNoResponseListener implements Runnable {

	private final CreatePinActivity activity;

	SessionNoResponseListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.onNavigateBack();
	}
}
