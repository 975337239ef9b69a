package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;

/**
 * Fetches the zones around the parker's stored location (off the UI thread).
 */
class LoadZonesRunnable implements Runnable {

	private final FindParkingActivity activity;

	LoadZonesRunnable(FindParkingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handleResult(ApiClient.getZonesForLocation(AppPrefs.getLatitude(activity),
				AppPrefs.getLongitude(activity)));
	}
}
