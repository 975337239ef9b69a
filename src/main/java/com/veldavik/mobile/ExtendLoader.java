package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Loads the rate shortcuts for extending the session.
 */
class ExtendLoader implements Runnable {

	private final DurationShortcutActivity activity;

	ExtendLoader(DurationShortcutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handleResult(ApiClient.getExtendShortcuts(activity.parkerEntry.getId()));
	}
}
