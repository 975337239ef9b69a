package com.veldavik.mobile;

/**
 * The answer to the login with the new PIN could not be read: the screen closes.
 */
class SessionParseErrorListener implements Runnable {

	private final CreatePinActivity activity;

	SessionParseErrorListener(CreatePinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.onNavigateBack();
	}
}
