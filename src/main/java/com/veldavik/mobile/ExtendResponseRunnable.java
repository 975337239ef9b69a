/*
 * Handles the server's answer to an extension paid with zone cash. The progress dialog closes
 * first. A 200 status then reopens the session screen for the same session id, and any other
 * answer shows the extension error.
 */
package com.veldavik.mobile;

import android.content.Intent;

import com.veldavik.mobile.net.ApiResponse;

/**
 * The extension is paid: the session screen reloads the session; otherwise the error is shown.
 */
class ExtendResponseRunnable implements Runnable {

	private final ZoneCashActivity activity;
	private final ApiResponse response;

	ExtendResponseRunnable(ZoneCashActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity.extendDialog != null && activity.extendDialog.isShowing())
			activity.extendDialog.dismiss();
		if (response.json != null && response.json.optInt("status") == 200) {
			Intent intent = new Intent(activity, SessionActivity.class);
			// CLEAR_TOP returns to a session screen already in the task, dropping the screens
			// above it, instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("parkerentryid", activity.getIntent().getIntExtra("parkerentryid", 0));
			intent.putExtra("isExtend", true);
			activity.startActivity(intent);
			activity.finish();
		} else {
			activity.showExtendError();
		}
	}
}
