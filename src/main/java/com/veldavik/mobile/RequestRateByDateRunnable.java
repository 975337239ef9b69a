package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Asks the price of the parking until its end time, as the server writes times (off the UI
 * thread). The price is the zone's, whatever the offer it is paid from.
 */
class RequestRateByDateRunnable implements Runnable {

	private final ZoneCashActivity activity;
	private final SimpleDateFormat format;
	private final Date stopDate;

	RequestRateByDateRunnable(ZoneCashActivity activity, SimpleDateFormat format, Date stopDate, String offerId) {
		this.activity = activity;
		this.format = format;
		this.stopDate = stopDate;
	}

	@Override
	public void run() {
		activity.onUpdateResponse(ApiClient.getParkingRate(0, format.format(stopDate)));
	}
}
