package com.veldavik.mobile;

import com.veldavik.mobile.util.DialogUtils;

/**
 * The server's terms could not be read: the generic error.
 */
class TermsErrorRunnable implements Runnable {

	private final LoginActivity activity;

	TermsErrorRunnable(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		DialogUtils.showErrorDialog(activity);
	}
}
