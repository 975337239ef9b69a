package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.SessionManager;

/**
 * Verifies the entered space of the selected zone as a zone of its own; the space screen handles
 * the answer on the UI thread.
 */
class ZoneVerifyTask implements Runnable {

	private final SpaceActivity activity;

	ZoneVerifyTask(SpaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.verifySpaceZone(SessionManager.getSelectedZone().getZoneId(),
				SessionManager.getSpaceNumber());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.handleVerifyResponse(response);
			}
		});
	}
}
