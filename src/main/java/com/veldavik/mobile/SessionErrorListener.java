package com.veldavik.mobile;

/**
 * The server refused the login with the new PIN: the screen closes.
 */
class SessionErrorListener implements Runnable {

	private final CreatePinActivity activity;

	SessionErrorListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.onNavigateBack();
	}
}
