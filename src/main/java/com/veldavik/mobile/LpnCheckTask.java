package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.SessionManager;

/**
 * Asks whether the parker already parks the plate in the zone; the plate screen handles the
 * answer on the UI thread.
 */
class LpnCheckTask implements Runnable {

	private final LpnActivity activity;
	private final String lpn;
	private final String state;

	LpnCheckTask(LpnActivity activity, String lpn, String state) {
		this.activity = activity;
		this.lpn = lpn;
		this.state = state;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.checkLpn(SessionManager.getParkerSession().getZoneId(), lpn, state);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.onLpnCheckResult(response);
			}
		});
	}
}
