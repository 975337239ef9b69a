package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Fetches the zones and their spaces around a place (off the UI thread); one at a time.
 */
class FetchZonesRunnable implements Runnable {

	private final FindParkingActivity activity;
	private final String latitude;
	private final String longitude;

	FetchZonesRunnable(FindParkingActivity activity, String latitude, String longitude) {
		this.activity = activity;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void run() {
		activity.requestInFlight = true;
		activity.handleResult(ApiClient.getZonesForLocation(latitude, longitude));
		activity.requestInFlight = false;
	}
}
