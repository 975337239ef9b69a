/*
 * Handles the answer to paying for an extension from the payment-method screen. The progress
 * dialog closes first. A 200 status then reopens the session screen for this screen's session id,
 * and anything else, including no body, shows the extension error.
 */
package com.veldavik.mobile;

import android.content.Intent;

import com.veldavik.mobile.net.ApiResponse;

/**
 * The extension is paid: the session screen reloads the session; otherwise the error is shown.
 */
class PaymentResultRunnable implements Runnable {

	private final PaymentMethodActivity activity;
	private final ApiResponse response;

	PaymentResultRunnable(PaymentMethodActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity.extendProgressDialog != null && activity.extendProgressDialog.isShowing())
			activity.extendProgressDialog.dismiss();
		if (response.json != null && response.json.optInt("status") == 200) {
			Intent intent = new Intent(activity, SessionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("parkerentryid", activity.parkerEntryId);
			intent.putExtra("isExtend", true);
			activity.startActivity(intent);
			// Finishing afterwards takes the payment screen off the back stack, so Back does not
			// return to it.
			activity.finish();
		} else {
			activity.showExtendError();
		}
	}
}
