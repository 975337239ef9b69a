package com.veldavik.mobile;

/**
 * After a refused PIN, the PIN field takes the focus again.
 */
class ErrorDialogListener implements Runnable {

	private final LoginActivity activity;

	ErrorDialogListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.pinTextBox.requestFocus();
	}
}
