package com.veldavik.mobile;

import android.content.Intent;

/**
 * The parker read how a ticket is disputed and goes on: the parking history, where a ticket is
 * disputed, opens.
 */
class DisputeConfirmListener implements Runnable {

	private final HelpActivity activity;

	DisputeConfirmListener(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.startActivity(new Intent(activity, ParkerHistoryActivity.class));
	}
}
