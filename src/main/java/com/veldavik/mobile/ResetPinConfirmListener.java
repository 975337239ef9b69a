package com.veldavik.mobile;

import android.content.Intent;
import com.veldavik.mobile.util.SessionManager;

/**
 * The user asked to reset the PIN: the server is told, and the PIN screen opens in reset mode.
 */
class ResetPinConfirmListener implements Runnable {

	private final LoginActivity activity;

	ResetPinConfirmListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		new Thread(new ResetPinRunnable(activity)).start();
		SessionManager.setPinReset(true);
		activity.startActivity(new Intent(activity, CreatePinActivity.class));
		activity.finish();
	}
}
