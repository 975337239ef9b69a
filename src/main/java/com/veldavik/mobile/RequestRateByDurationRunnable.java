package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

import java.text.SimpleDateFormat;

/**
 * Asks the price of the parking for its duration (off the UI thread). The price is the zone's,
 * whatever the offer it is paid from; the format is for end times (RequestRateByDateRunnable).
 */
class RequestRateByDurationRunnable implements Runnable {

	private final ZoneCashActivity activity;
	private final int duration;

	RequestRateByDurationRunnable(ZoneCashActivity activity, SimpleDateFormat format, int duration, String offerId) {
		this.activity = activity;
		this.duration = duration;
	}

	@Override
	public void run() {
		activity.onUpdateResponse(ApiClient.getParkingRate(duration, null));
	}
}
