package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Loads the parker's other settings from the server (off the UI thread).
 */
class LoadSettingsTask implements Runnable {

	private final OtherActivity activity;

	LoadSettingsTask(OtherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.onSettingsFetched(ApiClient.getSettings());
	}
}
