package com.veldavik.mobile;

import android.content.Intent;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.SessionManager;

/**
 * Pays the extension with the zone cash worked out (off the UI thread): the session and the time
 * added are the ones the payment-method screen handed on (stopDate is the same end, as shown).
 */
class ExtendParkingRunnable implements Runnable {

	private final ZoneCashActivity activity;

	ExtendParkingRunnable(ZoneCashActivity activity, String stopDate) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Intent intent = activity.getIntent();
		activity.onExtendResponse(ApiClient.extendParking(intent.getIntExtra("parkerentryid", 0),
				intent.getIntExtra("duration", 0), activity.extendUntil, SessionManager.getPayments().toString()));
	}
}
