package com.veldavik.mobile;

/**
 * No answer to the Facebook login: the wait ends and the methods stay on screen.
 */
class NoConnectionDialogListener implements Runnable {

	private final LoginMethodActivity activity;

	NoConnectionDialogListener(LoginMethodActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.dismissProgress();
	}
}
