package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

import org.json.JSONArray;

/**
 * Pays for the extension the payment-method screen was opened for (off the UI thread).
 */
class PaymentRequestRunnable implements Runnable {

	private final PaymentMethodActivity activity;
	private final JSONArray payments;

	PaymentRequestRunnable(PaymentMethodActivity activity, JSONArray payments) {
		this.activity = activity;
		this.payments = payments;
	}

	@Override
	public void run() {
		activity.handlePaymentResponse(ApiClient.extendParking(activity.parkerEntryId, activity.duration,
				activity.exitTime, payments.toString()));
	}
}
