package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.SessionManager;

/**
 * Loads the rate shortcuts for parking in the selected zone.
 */
class StartLoader implements Runnable {

	private final DurationShortcutActivity activity;

	StartLoader(DurationShortcutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handleResult(ApiClient.getRateShortcuts(SessionManager.getSelectedZone().getZoneId()));
	}
}
