/*
 * Runnable that shows the generic error dialog over the phone verification screen; it holds
 * nothing but that screen.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.util.DialogUtils;

/**
 * The phone lookup failed: the generic error.
 */
class ShowErrorTask implements Runnable {

	private final MobileVerificationActivity activity;

	ShowErrorTask(MobileVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		DialogUtils.showErrorDialog(activity);
	}
}
