package com.veldavik.mobile;

/**
 * The user kept the PIN: the PIN field is emptied to enter it.
 */
class ResetPinCancelListener implements Runnable {

	private final LoginActivity activity;

	ResetPinCancelListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.resetPinBox();
	}
}
