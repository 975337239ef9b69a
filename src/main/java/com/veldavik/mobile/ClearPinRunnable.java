/*
 * Sets the login screen's PIN field to empty text; it touches a view, so it has to run on the UI
 * thread.
 */
package com.veldavik.mobile;

/**
 * Empties the PIN field.
 */
class ClearPinRunnable implements Runnable {

	private final LoginActivity activity;

	ClearPinRunnable(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.pinTextBox.setText("");
	}
}
