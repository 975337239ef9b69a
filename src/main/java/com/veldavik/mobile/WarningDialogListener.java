package com.veldavik.mobile;

/**
 * After the warning of the attempts left, the PIN field takes the focus again.
 */
class WarningDialogListener implements Runnable {

	private final LoginActivity activity;

	WarningDialogListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.pinTextBox.requestFocus();
	}
}
