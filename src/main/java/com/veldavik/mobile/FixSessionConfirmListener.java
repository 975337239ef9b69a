package com.veldavik.mobile;

import android.content.Intent;

/**
 * The parker read how a session is fixed and goes on: the parking history, where the sessions
 * are listed, opens.
 */
class FixSessionConfirmListener implements Runnable {

	private final HelpActivity activity;

	FixSessionConfirmListener(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.startActivity(new Intent(activity, ParkerHistoryActivity.class));
	}
}
