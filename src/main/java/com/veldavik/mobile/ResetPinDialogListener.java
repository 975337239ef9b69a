package com.veldavik.mobile;

import android.content.Intent;
import com.veldavik.mobile.util.SessionManager;

/**
 * The PIN was refused too often and is being reset: the PIN screen opens in reset mode.
 */
class ResetPinDialogListener implements Runnable {

	private final LoginActivity activity;

	ResetPinDialogListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		SessionManager.setPinReset(true);
		activity.startActivity(new Intent(activity, CreatePinActivity.class));
		activity.finish();
	}
}
