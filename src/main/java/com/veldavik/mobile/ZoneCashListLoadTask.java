/*
 * Worker-thread task that fetches the parker's zone cash list with the session token, user id and
 * device id stored in AppPrefs, and gives the answer to handleResult.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;

/**
 * Loads the parker's zone cash offers (off the UI thread).
 */
class ZoneCashListLoadTask implements Runnable {

	private final ZoneCashListActivity activity;

	ZoneCashListLoadTask(ZoneCashListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handleResult(ApiClient.getZoneCashList(AppPrefs.getSessionToken(activity),
				AppPrefs.getUserId(activity), AppPrefs.getDeviceId(activity)));
	}
}
