package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Fetches the country's states for the plate screen (off the UI thread; the screen posts its list).
 */
class FetchStatesTask implements Runnable {

	private final LpnActivity activity;
	private final String country;

	FetchStatesTask(LpnActivity activity, String country) {
		this.activity = activity;
		this.country = country;
	}

	@Override
	public void run() {
		activity.onStatesLoaded(ApiClient.getStates(country));
	}
}
