package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.SessionManager;

/**
 * Checks the entered space of the selected zone and whether the parker already parks there; the
 * space screen handles the answer on the UI thread.
 */
class SpaceVerifyTask implements Runnable {

	private final SpaceActivity activity;

	SpaceVerifyTask(SpaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final ApiResponse response = ApiClient.checkSpace(SessionManager.getSelectedZone().getZoneId(),
				SessionManager.getSpaceNumber());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.handleDuplicateResponse(response);
			}
		});
	}
}
