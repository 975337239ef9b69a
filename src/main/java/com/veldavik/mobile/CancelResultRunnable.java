package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiResponse;

/**
 * Shows the answer to the cancel request (on the UI thread), its progress dialog closed.
 */
class CancelResultRunnable implements Runnable {

	private final ParkerHistoryActivity activity;
	private final ApiResponse result;

	CancelResultRunnable(ParkerHistoryActivity activity, ApiResponse result) {
		this.activity = activity;
		this.result = result;
	}

	@Override
	public void run() {
		if (activity.cancelProgress != null && activity.cancelProgress.isShowing())
			activity.cancelProgress.dismiss();
		activity.handleCancelResult(result);
	}
}
